/*
 * Turns a set of Java classes into two generated text description files plus per-class output,
 * driven either by a dialog or by a settings file named on the command line. main parses the
 * settings, installs a class loader and a UUID cache, then calls writeTypeLibrary.
 * writeTypeLibrary runs analyzeClasses to build a ClassWrapper for every queued class, sorts the
 * wrappers by name, writes both files from them, and finally asks each wrapper to generate its own
 * output. The static fields classesToAnalyze, classesAnalyzed, typelibUuid, structClasses and
 * mapAll carry state between these steps and into ClassWrapper.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;
import com.lantelio.jintegra.Version;

import java.awt.TextField;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PushbackReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Main
{
    /**
     * Built once during class initialization, so the version text is fixed for the life of the
     * process.
     */
    private static final String HELP_MESSAGE = Messages.translate(Messages.MAIN_HELP_MESSAGE, Version.getVersion());
    /**
     * Work queue drained by analyzeClasses; it is replaced with a fresh Vector on every analysis
     * run.
     */
    public static Vector classesToAnalyze;
    /**
     * Maps each Class to its ClassWrapper; a class seen twice replaces its earlier wrapper.
     */
    public static Hashtable classesAnalyzed;
    /**
     * A fresh random UUID by default; main replaces it with the value from the settings file
     * before any file is written.
     */
    public static String typelibUuid = "" + new Uuid() + "";
    public static Vector structClasses = new Vector();
    /**
     * Only the presence of the system property matters, and it is read once when the class loads,
     * so setting it later has no effect.
     */
    public static boolean mapAll = System.getProperties().getProperty(decryptString("")) != null;

    public Main()
    {
    }

    /**
     * With no arguments a dialog opens, a special first argument opens the classic dialog, and
     * otherwise the single argument is a settings file path; two or more arguments print the help
     * text.
     */
    public static void main(String args[])
        throws ClassNotFoundException, IOException
    {
        if(args.length == 0)
        {
            MainDialog.main(args);
            return;
        }
        if(args.length != 1)
        {
            System.out.println(HELP_MESSAGE);
            return;
        }
        if(args[0].equals(decryptString("")))
        {
            ClassicMainDialog.main(args);
            return;
        }
        try
        {
            File settingsFile = new File(args[0]);
            if(!settingsFile.exists())
            {
                System.err.println(Messages.SETTINGS_FILE_NOT_EXIST);
                // Exits with status 0 even though nothing was generated.
                System.exit(0);
            }
            String fileName = settingsFile.getPath();
            FileInputStream settingsStream = new FileInputStream(settingsFile);
            // A file whose name does not have the expected extension ends the run silently, with
            // no message.
            if(!fileName.toLowerCase().endsWith(decryptString("")))
                return;
            // The pushback buffer of two characters lets the parser look ahead up to two
            // characters.
            PushbackReader reader = new PushbackReader(new InputStreamReader(settingsStream), 2);
            SettingsParser parser = new SettingsParser(reader);
            // The reader is closed as soon as the parser is built, so SettingsParser must consume
            // all the input it needs inside its constructor.
            reader.close();
            SettingsData data = new SettingsData(parser);
            // An empty class path is reported as a missing or corrupted file, because there would
            // be nothing to analyze.
            if(data.classPath.text.length() == 0)
            {
                System.err.println(Messages.SETTINGS_FILE_NOT_EXIST_OR_CORRUPTED);
                System.exit(0);
            }
            // Hashtable.get returns null for an absent attribute, and the concatenation then turns
            // it into the text null.
            typelibUuid = "" + data.typeLibrary.attributes.get(decryptString(""));
            if(data.classLoaderPath != null)
            {
                Vector classLoaderList = new Vector();
                // Each token of the class loader path becomes one entry of the array passed to
                // createClassLoader.
                for(StringTokenizer tokenizer = new StringTokenizer(data.classLoaderPath.text, ""); tokenizer.hasMoreTokens();)
                    classLoaderList.add(tokenizer.nextToken());

                // The loader is created before any analysis, so later
                // GenNetClassLoader.getClassForName calls can resolve classes through it.
                GenNetClassLoader.createClassLoader((String[])classLoaderList.toArray(new String[0]));
            }
            // Must run before writeTypeLibrary, because the ClassWrapper instances built during
            // analysis depend on the cache.
            ClassWrapper.setUuidCache(data.uuidCache);
            // A null TextField sends all progress messages to standard output.
            writeTypeLibrary("" + data.typeLibrary.attributes.get(decryptString("")), data.classPath.text, "" + data.typeLibrary.attributes.get(decryptString("")), null, data.nameMappings);
        }
        catch(Exception e)
        {
            System.out.println(e);
            e.printStackTrace();
            // Any failure prints the exception and its stack trace, then exits with status 1;
            // success exits with status 0.
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Seeds the queue from one of three sources, then wraps classes in FIFO order until the queue
     * is empty, so any class added to classesToAnalyze while wrapping is processed in the same
     * run.
     */
    static Hashtable analyzeClasses(String classPath, TextField field, String packageName, Hashtable mapping)
        throws ClassNotFoundException, IOException
    {
        ClassWrapper.setNameMappings(mapping);
        classesToAnalyze = new Vector();
        classesAnalyzed = new Hashtable();
        // A blank class path scans the names in the current directory. Each matching name of
        // length n with a suffix of length k is loaded as substring(0, n - k); endsWith guarantees
        // n >= k.
        if(classPath.trim().equals(""))
        {
            String currDir[] = (new File(".")).list();
            if(currDir != null)
            {
                for(int i = 0; i < currDir.length; i++)
                    if(currDir[i].endsWith(decryptString("")))
                        ClassWrapper.queueType(GenNetClassLoader.getClassForName(currDir[i].substring(0, currDir[i].length() - decryptString("").length())));
            }
        } else
        if(classPath.trim().endsWith(decryptString("")))
        {
            ZipFile zipFile = new ZipFile(classPath);
            for(Enumeration files = zipFile.entries(); files.hasMoreElements();)
            {
                ZipEntry nextEntry = (ZipEntry)files.nextElement();
                if(!nextEntry.isDirectory())
                {
                    String classFileName = nextEntry.getName();
                    classFileName = classFileName.replace('/', '.');
                    if(classFileName.endsWith(decryptString("")))
                    {
                        Class nextClass = GenNetClassLoader.getClassForName(classFileName.substring(0, classFileName.length() - decryptString("").length()));
                        ClassWrapper.queueType(nextClass);
                    }
                }
            }
            zipFile.close();
        } else
        {
            // Otherwise the class path is read as a list of class names split by the delimiter,
            // and each name is queued.
            for(StringTokenizer tokenizer = new StringTokenizer(classPath, decryptString("")); tokenizer.hasMoreTokens();)
                ClassWrapper.queueType(GenNetClassLoader.getClassForName(tokenizer.nextToken()));

        }
        while(classesToAnalyze.size() != 0)
        {
            // Taking from index 0 makes the queue first in, first out.
            Class currentClass = (Class)classesToAnalyze.firstElement();
            classesToAnalyze.removeElementAt(0);
            if(field != null)
            {
                field.setText(Messages.translate(Messages.ANALYZING_CLASS, currentClass));
            } else
            {
                System.out.println(Messages.translate(Messages.ANALYZING_CLASS, currentClass));
            }
            try
            {
                classesAnalyzed.put(currentClass, new ClassWrapper(currentClass, packageName));
            }
            catch(ExceptionInInitializerError eiie)
            {
                if(field != null)
                {
                    field.setText(Messages.translate(Messages.UNEXPECTED_EXCEPTION, eiie.getException()));
                } else
                {
                    System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, eiie.getException()));
                }
                // After reporting the cause, the error is rethrown, which stops the analysis.
                // Other exceptions propagate without a message.
                throw eiie;
            }
        }

        return classesAnalyzed;
    }

    static void writeTypeLibrary(String outputPath, String classPath, String newLibraryName, TextField field, Hashtable mapping)
        throws ClassNotFoundException, IOException
    {
        // The flag is static, so it is reset here to keep warnings from an earlier run out of this
        // run's result message.
        ClassWrapper.wrappersWillNotCompile = false;
        Vector sortedWrappers;
        classesAnalyzed = analyzeClasses(classPath, field, newLibraryName, mapping);
        sortedWrappers = new Vector();
        // Keep the wrappers sorted by class name
        for(Enumeration e = classesAnalyzed.elements(); e.hasMoreElements();)
        {
            ClassWrapper newWrapper = (ClassWrapper)e.nextElement();
            String newClassName = newWrapper.sourceClass.getName();
            boolean added = false;
            for(int i = 0; !added && i < sortedWrappers.size(); i++)
            {
                if(newClassName.compareTo(((ClassWrapper)sortedWrappers.elementAt(i)).sourceClass.getName()) < 0)
                {
                    sortedWrappers.insertElementAt(newWrapper, i);
                    added = true;
                }
            }

            if(!added)
                sortedWrappers.addElement(newWrapper);
        }

        // Name mappings are saved for every wrapper only when the mapAll property was set at load
        // time.
        if(mapAll)
        {
            for(Enumeration e = sortedWrappers.elements(); e.hasMoreElements();)
                ((ClassWrapper)e.nextElement()).saveNameMappings();

        }
        if(field != null)
        {
            field.setText(Messages.translate(Messages.CREATING_TYPE_LIB, newLibraryName));
        } else
        {
            System.out.println(Messages.translate(Messages.CREATING_TYPE_LIB, newLibraryName));
        }
        String odlFileName = newLibraryName;
        // The suffix is appended only if the library name does not already end with it.
        if(!newLibraryName.endsWith(decryptString("")))
            odlFileName = odlFileName + decryptString("");
        File odlFile = new File(outputPath, odlFileName);
        // FileOutputStream truncates any existing file of that name.
        PrintStream odlPS = new PrintStream(new FileOutputStream(odlFile));
        odlPS.println("");
        odlPS.println(decryptString("") + typelibUuid + decryptString(""));
        odlPS.println(decryptString(""));
        String atts = newLibraryName + decryptString("") + classPath + decryptString("");
        // Shorten the class path so that the attribute stays below 255 characters
        if(atts.length() >= 255)
        {
            // For a 300-character atts, decreaseAtts is 60, so 60 characters are cut from the end
            // of the class path. The rebuilt atts then has 240 characters plus whatever is
            // appended after the cut path. If the class path is 60 characters or shorter, atts is
            // left unchanged at its full length.
            int decreaseAtts = atts.length() - 240;
            String classPathLocal = classPath.substring(0, Math.max(0, classPath.length() - decreaseAtts)) + decryptString("");
            if(classPath.length() - decreaseAtts > 0)
                atts = newLibraryName + decryptString("") + classPathLocal + decryptString("");
        }
        odlPS.println(decryptString("") + atts + decryptString(""));
        odlPS.println("");
        odlPS.println(decryptString("") + newLibraryName + decryptString(""));
        odlPS.println(decryptString(""));
        odlPS.println("");
        odlPS.println(decryptString(""));
        // Three separate passes write every type header, then every constant block, then every
        // per-class body, so each section is grouped rather than interleaved by class.
        for(Enumeration e = sortedWrappers.elements(); e.hasMoreElements();)
            ((ClassWrapper)e.nextElement()).writeTypeHeader(odlPS);

        odlPS.println("");
        for(Enumeration e = sortedWrappers.elements(); e.hasMoreElements();)
            ((ClassWrapper)e.nextElement()).writeConstants(odlPS);

        for(Enumeration e = sortedWrappers.elements(); e.hasMoreElements();)
            ((ClassWrapper)e.nextElement()).writeIdlFile(odlPS);

        // The second file always has the same fixed name inside outputPath.
        File idlFile = new File(outputPath, decryptString(""));
        PrintStream idlPS = new PrintStream(new FileOutputStream(idlFile));
        if(ClassWrapper.lineSeparator != "")
            idlPS.println(decryptString("") + ClassWrapper.lineSeparator + "");
        idlPS.println(decryptString(""));
        idlPS.println(decryptString(""));
        idlPS.println("");
        idlPS.println(decryptString(""));
        idlPS.println(decryptString(""));
        idlPS.println(decryptString(""));
        // Each class that is not in structClasses gets one line with its name and formatted IID.
        for(Enumeration e = sortedWrappers.elements(); e.hasMoreElements();)
        {
            ClassWrapper currentWrapper = (ClassWrapper)e.nextElement();
            if(!structClasses.contains(currentWrapper.sourceClass))
                idlPS.println(decryptString("") + currentWrapper.sourceClass.getName() + decryptString("") + ClassWrapper.formatUuid(currentWrapper.getIid()) + decryptString(""));
        }

        if(structClasses.size() > 0)
        {
            for(Enumeration e = sortedWrappers.elements(); e.hasMoreElements();)
            {
                ClassWrapper currentWrapper = (ClassWrapper)e.nextElement();
                if(structClasses.contains(currentWrapper.sourceClass))
                    currentWrapper.writeJavaWrapper(idlPS, odlPS, typelibUuid);
            }

        }
        idlPS.println(decryptString(""));
        idlPS.println(decryptString(""));
        idlPS.println(decryptString(""));
        idlPS.println(decryptString(""));
        idlPS.println("");
        idlPS.println(decryptString(""));
        idlPS.println(decryptString(""));
        idlPS.println(decryptString(""));
        idlPS.println("");
        idlPS.println(decryptString(""));
        idlPS.println(decryptString(""));
        idlPS.println(decryptString(""));
        idlPS.println(decryptString(""));
        idlPS.println(decryptString(""));
        idlPS.println("");
        idlPS.println(decryptString(""));
        idlPS.println(decryptString(""));
        idlPS.println(decryptString(""));
        idlPS.println(decryptString(""));
        idlPS.println(decryptString(""));
        idlPS.println("");
        odlPS.println("");
        // Both streams are closed before generate runs, so each file is complete before any
        // per-class output is produced.
        idlPS.close();
        odlPS.close();
        for(Enumeration e = sortedWrappers.elements(); e.hasMoreElements();)
            ((ClassWrapper)e.nextElement()).generate(field, outputPath);

        String resultMessage = newLibraryName + decryptString("");
        // Warnings come from ClassWrapper setting the static flag at any point since the reset
        // above.
        if(ClassWrapper.wrappersWillNotCompile)
            resultMessage = resultMessage + decryptString("") + Messages.THERE_WERE_WARNINGS;
        if(field != null)
        {
            field.setText(resultMessage);
            return;
        }
        System.out.println(resultMessage);
    }

    /**
     * Applies a repeating XOR key of 59, 22, 19, 16, 19 by position modulo 5. For example, 'A'
     * (65) at position 0 becomes 65 ^ 59 = 122, which is 'z', and position 5 uses 59 again.
     * Applying the method twice restores the input, and an input of any length gives an output of
     * the same length.
     */
    private static String decryptString(String s)
    {
        char chars[] = s.toCharArray();
        int length = chars.length;
        for(int position = 0; position < length; position++)
        {
            int index = position;
            int ch = chars[index];
            int key;
            switch(position % 5)
            {
            case 0:
                key = 59;
                break;

            case 1:
                key = 22;
                break;

            case 2:
                key = 19;
                break;

            case 3:
                key = 16;
                break;

            default:
                key = 19;
                break;
            }
            chars[index] = (char)(ch ^ key);
        }

        return new String(chars);
    }

    /**
     * Static fields are initialized in textual order, so structClasses already holds an empty
     * Vector when this block runs.
     */
    static 
    {
        try
        {
            String structClassesArg = System.getProperty(decryptString(""));
            if(structClassesArg != null)
            {
                String remainingStructs = new String(structClassesArg);
                // Class names are separated by ';'
                for(int separator = remainingStructs.indexOf(';'); separator != -1; separator = remainingStructs.indexOf(';'))
                {
                    String structClassName = remainingStructs.substring(0, separator);
                    try
                    {
                        structClasses.addElement(GenNetClassLoader.getClassForName(structClassName));
                    }
                    catch(ClassNotFoundException e) { }
                    remainingStructs = remainingStructs.substring(separator + 1);
                }

                try
                {
                    structClasses.addElement(GenNetClassLoader.getClassForName(remainingStructs));
                }
                catch(ClassNotFoundException e) { }
            }
        }
        catch(Exception e) { }
    }
}
