package org.brivirel.build

import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

import org.gradle.api.artifacts.ResolvedArtifact
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class AnnotationScannerTest {
    static final String PKG = 'org.brivirel.build.fixtures.'
    static Set<ResolvedArtifact> artifacts

    // Packs the fixtures into lib.jar, android.aar (classes.jar inside), notes.txt and gone.jar,
    // resolves them through a Gradle configuration as a build does, then deletes gone.jar.
    @BeforeAll
    static void resolve() {
        def dir = File.createTempDir()
        new File(dir, 'lib.jar').bytes = pack(['Base', 'Service', 'Mid', 'A', 'B', 'O', 'U', 'C'])
        def aar = new ByteArrayOutputStream()
        new JarOutputStream(aar).withCloseable { out ->
            out.putNextEntry(new ZipEntry('classes.jar'))
            out << pack(['S'])
        }
        new File(dir, 'android.aar').bytes = aar.toByteArray()
        new File(dir, 'notes.txt').bytes = pack(['Skipped'])
        new File(dir, 'gone.jar').bytes = pack(['Skipped'])

        def project = ProjectBuilder.builder().withProjectDir(new File(dir, 'project')).build()
        project.repositories.flatDir { dirs dir }
        def configuration = project.configurations.create('scan')
        ['lib.jar', 'android.aar', 'notes.txt', 'gone.jar'].each {
            def (name, ext) = it.tokenize('.')
            project.dependencies.add('scan', [name: name, ext: ext])
        }
        artifacts = configuration.resolvedConfiguration.resolvedArtifacts
        artifacts*.file
        new File(dir, 'gone.jar').delete()
    }

    static byte[] pack(List<String> names) {
        def bytes = new ByteArrayOutputStream()
        new JarOutputStream(bytes).withCloseable { out ->
            names.each {
                def path = (PKG + it).replace('.', '/') + '.class'
                out.putNextEntry(new ZipEntry(path))
                out << AnnotationScannerTest.classLoader.getResourceAsStream(path).bytes
            }
        }
        bytes.toByteArray()
    }

    static Map<String, String> scan(boolean keepChildOnly, String... baseNames) {
        def map = new AnnotationScanner(keepChildOnly, PKG + 'Target', baseNames.collect { PKG + it } as String[]).scan(artifacts)
        map?.collectEntries { name, entry -> [(name - PKG): entry.elementValuePairs[0].value.stringifyValue()] }
    }

    @Test
    void mapsConcreteDescendantsToTheirEntry() {
        assertEquals([A: 'a', B: 'a', C: 'c', S: 's'], scan(false, 'Base', 'Service'))
    }

    @Test
    void keepChildOnlyDropsInheritedParent() {
        assertEquals([B: 'a', C: 'c', S: 's'], scan(true, 'Base', 'Service'))
    }

    @Test
    void unresolvedBaseClassGivesNull() {
        assertNull(scan(false, 'Base', 'Nowhere'))
    }
}
