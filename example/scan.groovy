// Does a Gradle build's part: resolves the given .jar and .aar files in one configuration and
// prints AnnotationScanner's map for them.
// Arguments: keepChildOnly, annotation class name, base class names (comma-separated), files.
import org.brivirel.build.AnnotationScanner
import org.gradle.testfixtures.ProjectBuilder

def files = args.drop(3).collect { new File(it).absoluteFile }
def project = ProjectBuilder.builder().build()
project.repositories.flatDir { dirs files*.parentFile.unique() }
def configuration = project.configurations.create('scan')
files.each { file ->
    def dot = file.name.lastIndexOf('.')
    project.dependencies.add('scan', [name: file.name.substring(0, dot), ext: file.name.substring(dot + 1)])
}

def map = new AnnotationScanner(args[0].toBoolean(), args[1], args[2].split(','))
        .scan(configuration.resolvedConfiguration.resolvedArtifacts)
if (map == null) {
    println 'scan returned null: a base class could not be resolved'
}
map?.each { className, entry -> println "$className ${entry.toShortString()}" }
