/*
 * Extends the Lisp class backend so that each class record also lists its static members. It swaps
 * in ClassFilterOnlyObjectAndStatic as the filter and LispExtendedClassFormater as the formatter.
 * The formatter builds the parent record unchanged, then appends two more parenthesised lists:
 * static fields, then static methods. Its instance-method list drops static methods, so no method
 * appears in both lists.
 */
package fr.prineno.scheme_builder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class LispExtendedClassBuilder extends LispClassBuilder {

    /**
     * <p>Get an implementation of a ClassFilter</p>
     * @return a valid instance of ClassFilter
     */
    ClassFilter get_class_filter() {
        // A fresh filter instance is returned on every call.
        return new ClassFilterOnlyObjectAndStatic();
    }

    /**
     * <p>Get an implementation of a ClassFormater</p>
     * @return A valid instance of ClassFormater
     */
    ClassFormater get_class_formater() {
        return new LispExtendedClassFormater();
    }

    /**
     * {@link LispClassFormater} + static methods/fields
     */
    class LispExtendedClassFormater extends LispClassFormater {
        @Override
        public String formatLispClass(Class<?> c, int keyword, Class<?> superClass,
                                        Class<?>[] interfaces, Field[] fields, Method[] methods,
                                        Class<?> enclosing) {
            // The two static lists are appended after the parent's record, each preceded by a
            // space. For example, a class whose only static member is a field MAX ends with "
            // (MAX) ()".
            return super.formatLispClass(c, keyword, superClass, interfaces,
                                        fields, methods, enclosing) + " " +
                formatStaticFieldsInfo(c, fields) + " " +
                formatStaticMethodsInfo(c, methods);

        }

        @Override
        public String formatMethodsInfo(Class<?> c, Method[] methods) {
            // Keeps only non-static methods, because static ones are written separately by
            // formatStaticMethodsInfo. The first flag prevents a leading space, and with no
            // instance methods the result is "()".
            String s = "(";
            boolean first = true;
            for (Method m : methods) {
                if (!Modifier.isStatic(m.getModifiers())) {
                    s += (first?"":" ")+mangleMethodName(m);
                    first = false;
                }
            }
            return s+")";
        }
        /**
         * Keeps only non-static field names, space-separated inside parentheses. Fields a and b
         * give "(a b)".
         */
        public String formatFieldsInfo(Class<?> c, Field[] fields) {
            String s = "(";
            boolean first = true;
            for (Field f : fields) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    s += (first?"":" ")+f.getName();
                    first = false;
                }
            }
            return s+")";
        }

        /**
         * Mirrors formatMethodsInfo with the test inverted, so each method falls into exactly one
         * of the two lists.
         */
        public String formatStaticMethodsInfo(Class<?> c, Method[] methods) {
            String s = "(";
            boolean first = true;
            for (Method m : methods) {
                if (Modifier.isStatic(m.getModifiers())) {
                    s += (first?"":" ")+mangleMethodName(m);
                    first = false;
                }
            }
            return s+")";
        }
        /**
         * Static field names are listed in array order. An array with no static fields gives "()".
         */
        public String formatStaticFieldsInfo(Class<?> c, Field[] fields) {
            String s = "(";
            boolean first = true;
            for (Field f : fields) {
                if (Modifier.isStatic(f.getModifiers())) {
                    s += (first?"":" ")+f.getName();
                    first = false;
                }
            }
            return s+")";
        }

        /**
         * Describes the record layout as Lisp comment lines, each starting with ';'. The final
         * line names the two static lists that formatLispClass appends.
         */
        public String formatRecordStructure() {
            return ";  (:type name (supers) (attr) (methods) enclosing_class\n" +
                ";" + " (declaring_class enclosing_class [:annotation :annonymous :array :enum :interface :local :member :primitive :synthetic]); ([:abstract :final :interface :native :private :protected :public :static :strict :synchronized :transient :volatile])); (packageName \"pakageSpecTitle packageSpecVendor packageSpecVersion\" \"packageImplTitle packageImplVendor packageImplVersion\")\n"+
                ";" + " (static attr) (static methods))";
        }
    }
}
