/*
 * Produces human-readable text for each processed class, pairing the ClassFilterOnlyObject filter
 * with TextClassFormater. The formatter is an inner class, so it writes to the builder's out
 * stream and reads its counters and CT_NAMES directly. displayClass builds one entry per class
 * from small format helpers. Nothing is printed at the start of processing, and
 * displayStopProcessing appends the statistics to the same out stream.
 */
package fr.prineno.scheme_builder;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class TextClassBuilder extends ClassBuilder {

    /**
     * <p>Get an implementation of a ClassFilter</p>
     * @return a valid instance of ClassFilter
     */
    ClassFilter get_class_filter() {
        // A new filter instance is returned on every call.
        return new ClassFilterOnlyObject();
    }

    /**
     * <p>Get an implementation of a ClassFormater</p>
     * @return A valid instance of ClassFormater
     */
    ClassFormater get_class_formater() {
        return new TextClassFormater();
    }

    /**
     * Basic Text Formater with description of all fields know in ClassBuilder
     */
    class TextClassFormater implements ClassBuilder.ClassFormater {
        /**
         * <p>Display given class into out</p>
         *
         * <p><i>post:</i>
         * <ul>
         * <li>class is formated into out</li>
         * </ul></p>
         *
         * @param c         the class to print
         * @param keyword   index into CT_NAMES
         * @param superClass the super class of c
         * @param interfaces of c
         * @param fields     field member of c
         * @param methods    methods member of c
         * @param enclosing  encolsing class of c
         */
        public void displayClass(Class<?> c, int keyword, Class<?> superClass,
                                    Class<?>[] interfaces, Field[] fields, Method[] methods,
                                    Class<?> enclosing) {
            // Each entry spans four lines. The first holds the keyword, the class name, and the
            // super-class and interface info. Then come tab-indented lines for attributes and
            // methods. The last line holds enclosing, declaring, status and modifier details. The
            // enclosing argument is ignored, because formatEnclosing reads c.getEnclosingClass()
            // itself.
            out.println(formatClassKeyword(c, keyword) + " " +
                        c.getName() + " " +
                        formatClassInfo(c, superClass, interfaces) +
                        "\n\t" +
                        formatFieldsInfo(c, fields) +
                        "\n\t" +
                        formatMethodsInfo(c, methods) +
                        "\n\t" +
                        formatEnclosing(c, enclosing) +
                        formatModifiers(c, c.getModifiers()));
        }

        /**
         * No header is written, so output begins directly with the first class entry.
         */
        public void displayStartProcessing() {}

        public void displayStopProcessing() {
            // Statistics go to out rather than to a caller-chosen stream, so they follow the class
            // entries in the same output.
            displayStats(out);
        }

        public void displayStats(PrintStream stream) {
            stream.println("Elements proceded\t: " + objects_proceded);
            stream.println("Elements not loadable\t: " + classes_not_found);
            // The class total sums six counters and leaves interfaces out. For example, 3 normal
            // classes, 1 enum and 2 member classes print 6.
            stream.println("Classes\t\t: " + (classes + abstract_classes + enums + member + local + anonymous));
            stream.println("|\tMembers\t\t: " + member);
            stream.println("|\tAbstract\t: " + abstract_classes);
            stream.println("|\tLocals\t\t: " + local);
            stream.println("|\tAnonymous\t: " + anonymous);
            stream.println("|\tEnums\t\t: " + enums);
            stream.println("|\tNormal\t\t: " + classes);
            stream.println(" Interfaces\t\t: " + interfaces);
            stream.println(" Items asked: " + pre_fill);
        }


        public String formatClassInfo(Class<?> c, Class<?> superClass, Class<?>[] interfaces) {
            String s = "Super-class: ";

            // A null superClass prints nothing for java.lang.Object itself. Any other class with a
            // null superClass is shown as extending java.lang.Object.
            if (superClass != null)
                s += superClass.getName();
            else if (!c.getName().equals("java.lang.Object"))
                s += "java.lang.Object";

            boolean first = true;
            for (Class<?> iface : interfaces) {
                // The first interface gets a label, plural when there is more than one, and later
                // ones get ", ". Runnable and Cloneable give " Interfaces: java.lang.Runnable,
                // java.lang.Cloneable". An empty array adds nothing.
                s += ((first) ? " Interface"+(interfaces.length>1?"s":"")+": " : ", ") + iface.getName();
                first = false;
            }

            return s;
        }

        public String formatFieldsInfo(Class<?> c, Field[] fields) {
            String s = "Attributes: ";
            boolean first = true;
            for (Field f : fields) {
                // Names are separated by ", ". An empty array leaves just "Attributes: ".
                s += (first?"":", ")+f.getName();
                first = false;
            }
            return s;
        }

        public String formatClassKeyword(Class<?> c, int keyword) {
            // The keyword indexes CT_NAMES directly, so an index outside its bounds throws
            // ArrayIndexOutOfBoundsException.
            return CT_NAMES[keyword];
        }

        public String formatMethodsInfo(Class<?> c, Method[] methods) {
            String s = "Methods: ";
            boolean first = true;
            for (Method m : methods) {
                s += (first?"":", ")+mangleMethodName(m);
                first = false;
            }
            return s;
        }

        public String formatEnclosing(Class<?> c, Class<?> enclosing) {
            // A class with no enclosing class yields an empty string. Otherwise the trailing tab
            // separates this text from the modifiers that follow on the same line.
            return ((c.getEnclosingClass() != null) ? "Enclosing: " + c.getEnclosingClass().getName() + "\t" : "");
        }

        public String formatModifiers(Class<?> c, int mod) {
            // The "Declaring:" prefix appears only when Class.getDeclaringClass is non-null, which
            // is the case for member classes. Each true flag adds its word with a leading space,
            // in fixed order. A public final class gives "Class Modifiers: final public".
            return ((c.getDeclaringClass() != null) ? "Declaring: " + c.getDeclaringClass().getName() + "\t" : "") +
                    "Class Status:"+
                    trueFalse(c.isAnnotation(), " annotation") +
                    trueFalse(c.isAnonymousClass(), " annonymous") +
                    trueFalse(c.isArray(), " array") +
                    trueFalse(c.isEnum(), " enum") +
                    trueFalse(c.isInterface(), " interface") +
                    trueFalse(c.isLocalClass(), " local") +
                    trueFalse(c.isMemberClass(), " member") +
                    trueFalse(c.isPrimitive(), " primitive") +
                    trueFalse(c.isSynthetic(), " synthetic") +
                    "\tClass Modifiers:" +
                    trueFalse(Modifier.isAbstract(mod), " abstract") +
                    trueFalse(Modifier.isFinal(mod), " final") +
                    trueFalse(Modifier.isInterface(mod), " interface") +
                    trueFalse(Modifier.isNative(mod), " native") +
                    trueFalse(Modifier.isPrivate(mod), " private") +
                    trueFalse(Modifier.isProtected(mod), " protected") +
                    trueFalse(Modifier.isPublic(mod), " public") +
                    trueFalse(Modifier.isStatic(mod), " static") +
                    trueFalse(Modifier.isStrict(mod), " strict") +
                    trueFalse(Modifier.isSynchronized(mod), " synchronized") +
                    trueFalse(Modifier.isTransient(mod), " transient") +
                    trueFalse(Modifier.isVolatile(mod), " volatile");
        }

        private String mangleMethodName(Method m) {
            // Each parameter's simple type name is appended after a "*". For example, put(String,
            // int) becomes "put*String*int", and a method with no parameters stays as its bare
            // name.
            String s = m.getName();
            for (Class<?> params : m.getParameterTypes())
                s+="*"+params.getSimpleName();
            return s;
        }
        private String trueFalse(boolean bool, String trueValue) {
            // Returns the label when the flag is true, otherwise an empty string, so false flags
            // leave no text.
            return (bool) ? trueValue : "";
        }
    }
}
