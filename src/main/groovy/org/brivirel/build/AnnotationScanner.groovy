/*
 * Scans the classes packed in Gradle-resolved .jar and .aar artifacts with BCEL and maps each
 * concrete class that descends from one of the given base classes to its entry for the given
 * annotation. scan sends every artifact through processLibrary, processJarStream and
 * processClassEntry, which parse each class, register it in BCEL's static Repository and append it
 * to mJavaClasses. getAnnotationMap then resolves the base classes and checks inheritance against
 * that shared state. The Repository cache is cleared once scan finishes, so every lookup has to
 * run inside scan.
 */
package org.brivirel.build

import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

import org.apache.bcel.Repository
import org.apache.bcel.classfile.AnnotationEntry
import org.apache.bcel.classfile.ClassParser
import org.apache.bcel.classfile.JavaClass
import org.gradle.api.artifacts.ResolvedArtifact

public class AnnotationScanner {
    /**
     * When true, a matched class is dropped if another matched class inherits from it.
     */
    private boolean mKeepChildOnly
    private String mAnnotationClassName
    private String[] mBaseClassNames
    /**
     * Collects every class parsed from the artifacts, in the order they are read.
     */
    private List<JavaClass> mJavaClasses = new ArrayList<>()

    public AnnotationScanner(boolean keepChildOnly, String annotationClassName, String... baseClassNames) {
        mKeepChildOnly = keepChildOnly
        mAnnotationClassName = annotationClassName
        mBaseClassNames = baseClassNames
    }

    /**
     * Returns null if any base class name cannot be resolved, because lookupClass throws. The
     * finally block clears the Repository even when that happens.
     */
    public Map<String, AnnotationEntry> scan(Set<ResolvedArtifact> artifacts) {
        artifacts.each {
            processLibrary(it.file)
        }

        try {
            return getAnnotationMap()
        } catch (ClassNotFoundException e) {
            return null
        } finally {
            Repository.clearCache()
        }
    }

    private void processLibrary(File libFile) {
        if (!libFile.exists()) {
            return
        }

        // Only the classes.jar inside an .aar is scanned, and files with any other extension are
        // skipped.
        if (libFile.name.endsWith(".aar")) {
            ZipFile zipFile = new ZipFile(libFile)
            try {
                ZipEntry zipEntry = zipFile.getEntry("classes.jar")
                if (zipEntry != null) {
                    InputStream inputStream = zipFile.getInputStream(zipEntry)
                    processJarStream(inputStream)
                    inputStream.close()
                }
            } finally {
                // also closes the classes.jar stream if processJarStream threw
                zipFile.close()
            }
        } else if (libFile.name.endsWith(".jar")) {
            FileInputStream fileInputStream = new FileInputStream(libFile)
            try {
                processJarStream(fileInputStream)
            } finally {
                fileInputStream.close()
            }
        }
    }

    private void processJarStream(InputStream jarStream) {
        ZipInputStream zipInputStream = new ZipInputStream(jarStream)
        ZipEntry zipEntry = zipInputStream.nextEntry
        while (zipEntry != null) {
            if (zipEntry.name.endsWith(".class")) {
                // The entry stream stops at the end of the current entry, so the parser reads only
                // this class. It must not close the stream, because the loop goes on to the next
                // entry.
                processClassEntry(zipInputStream, zipEntry.name)
            }
            zipEntry = zipInputStream.nextEntry
        }
    }

    private void processClassEntry(InputStream inputStream, String entryName) {
        ClassParser classParser = new ClassParser(inputStream, entryName)
        JavaClass javaClass = classParser.parse()
        // Registering the class lets lookupClass and instanceOf in getAnnotationMap resolve it as
        // a base class or ancestor.
        Repository.addClass(javaClass)
        mJavaClasses.add(javaClass)
    }

    private Map<String, AnnotationEntry> getAnnotationMap() {
        def baseClasses = mBaseClassNames.collect {
            Repository.lookupClass(it)
        }

        // annotation type as a JVM descriptor, e.g. "Lcom/foo/Bar;"
        def annotationDescriptor = "L" + mAnnotationClassName.replaceAll("\\.", "/") + ";"

        // concrete classes that extend or implement one of the base classes
        def matchedClasses = mJavaClasses.findAll { javaClass ->
            return !javaClass.isInterface() && !javaClass.isAbstract() && baseClasses.any { baseClass ->
                try {
                    return Repository.instanceOf(javaClass, baseClass)
                } catch (ClassNotFoundException e) {
                    // a class whose ancestry cannot be resolved is simply left out
                    return false
                }
            }
        }

        def targetClasses
        // For example, if matched B extends matched A, then A is dropped because B is an instance
        // of A, and B is kept.
        if (mKeepChildOnly) {
            // drop every class that another matched class inherits from
            targetClasses = matchedClasses.findAll { clazz ->
                return !matchedClasses.any { javaClass ->
                    def isInstance = (clazz != javaClass && Repository.instanceOf(javaClass, clazz))
                    if (isInstance) {
                        System.err.println(javaClass.className + " is instance of " + clazz.className)
                    }
                    return isInstance
                }
            }
        } else {
            targetClasses = matchedClasses
        }

        // A class with no annotations takes its parent's annotation. A class that has annotations
        // but not the target one gets null, and null entries are removed at the end.
        return targetClasses.collectEntries { javaClass ->
            def annotationEntries = javaClass.annotationEntries
            if (annotationEntries == null || annotationEntries.length == 0) {
                return [(javaClass.className): findParentAnnotation(javaClass, matchedClasses, annotationDescriptor)]
            }
            return [(javaClass.className): annotationEntries.find { annotationEntry -> annotationDescriptor == annotationEntry.annotationType }]
        }.findAll { it.value != null }
    }

    private AnnotationEntry findParentAnnotation(JavaClass subClass, List<JavaClass> matchedClasses, String annotationDescriptor) {
        def superClass = subClass.superClass
        // The walk goes up only while each superclass is also matched, and the nearest annotated
        // one wins. For C extends B extends A with only A annotated, C falls through B and gets
        // A's entry.
        if (matchedClasses.contains(superClass)) {
            def superAnnotation = null
            def annotationEntries = superClass.annotationEntries
            if (annotationEntries != null && annotationEntries.length > 0) {
                superAnnotation = annotationEntries.find { annotationEntry -> annotationDescriptor == annotationEntry.annotationType }
            }
            if (superAnnotation == null) {
                superAnnotation = findParentAnnotation(superClass, matchedClasses, annotationDescriptor)
            }
            return superAnnotation
        }
        return null
    }
}
