/*
 * Turns the reflected class data into Lisp-style lists. Each class becomes one parenthesized
 * record: kind keyword, name, supers, fields, methods, enclosing class, flag and modifier lists,
 * and package details. The records are wrapped between an opening and a closing parenthesis, and a
 * header and the counts are printed as ";" comment lines. Static fields and private or static
 * methods are left out by the chosen filter.
 */
package fr.prineno.scheme_builder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A java to scheme like bytecode to stdout/stderr builder.
 */
public
class LispClassBuilder
	extends ClassBuilder
{
	LispClassBuilder()
	{
	} // LispClassBuilder()

	ClassFilter get_class_filter()
	{
		return new ClassFilterOnlyObject();
	} // get_class_filter()

	ClassFormater get_class_formater()
	{
		return new LispClassFormater();
	} // get_class_formater()

	class LispClassFormater
		extends AbstractClassFormater
	{
		/**
		 * Wraps one record in parentheses; all records sit inside the "(" of formatStartProcessing
		 * and the ")" of formatStopProcessing.
		 */
		public
		String formatClass(Class<?> c, int ctype,
											 Class<?> superClass, Class<?>[] interfaces,
											 Field[] fields, Method []methods, 
											 Class<?> enclosing)
		{
			return new StringBuilder().append("(")
																.append(formatLispClass(c, ctype, superClass, 
																												interfaces, fields, methods, enclosing))
																.append(")")
																.toString();
		} // formatClass
		
		public
		String formatLispClass(Class<?> c, int ctype,
													 Class<?> superClass, Class<?>[] interfaces,
													 Field[] fields, Method []methods, 
													 Class<?> enclosing)
		{
			// The part order matches the header printed by formatRecordStructure, with one space
			// between parts.
			return new StringBuilder().append(formatClassKeyword(c, ctype))
																.append(" ")
																.append(className(c))
																.append(" ")
																.append(formatClassInfo(c, superClass, interfaces))
																.append(" ")
																.append(formatFieldsInfo(c, fields))
																.append(" ")
																.append(formatMethodsInfo(c, methods))
																.append(" ")
																.append(formatEnclosing(c, enclosing))
																.append(" ")
																.append(formatModifiers(c, c.getModifiers()))
																.append(" ")
																.append(formatPackage(c, c.getPackage()))
																.toString();
		} // formatLispClass
	
		public
		String formatStartProcessing()
		{
			return "(";
		} // formatStartProcessing()

		public
		String formatStopProcessing()
		{
			return ")";
		} // formatStopProcessing()
		
		public
		String formatStat()
		{
			// Each line starts with ";" so the counts read as Lisp comments. The Classes total
			// sums the six class kinds, and interfaces are counted apart.
			return new StringBuilder().append(";Elements proceded\t: ").append(objects_proceded).append("\n")
																.append(";Elements not loadable\t: ").append(classes_not_found).append("\n")
																.append(";Classes\t\t: ").append(classes + abstract_classes +
																																 enums + member + local + anonymous).append("\n")
																.append(";|\tMembers\t\t: ").append(member).append("\n")
																.append(";|\tAbstract\t: ").append(abstract_classes).append("\n")
																.append(";|\tLocals\t\t: ").append(local).append("\n")
																.append(";|\tAnonymous\t: ").append(anonymous).append("\n")
																.append(";|\tEnums\t\t: ").append(enums).append("\n")
																.append(";|\tNormal\t\t: ").append(classes).append("\n")
																.append("; Interfaces\t\t: ").append(interfaces).append("\n")
																.append("; Items asked: ").append(pre_fill).append("\n")
																.toString();
		}
		 
		public
		String formatClassInfo(Class<?> c, Class<?> superClass, Class<?>[] interfaces)
		{
			String s = "(";
			boolean first = false;

			// A null super is printed as java.lang.Object, and each interface follows after a
			// space, e.g. "class Foo extends Bar implements A, B" gives "(Bar A B)".
			if (superClass != null)
				s += className(superClass);
			else if (c.getName() != "java.lang.Object")
				s += "java.lang.Object";
			else
				first = true;

			for (Class<?> iface : interfaces)
				s += ((!first)? " " : "") + className(iface);
			
			return s + ")";
		}

		public
		String formatFieldsInfo(Class<?> c, Field[] fields)
		{
			String s = "(";
			boolean first = true;
			for (Field f : fields)
			{
				// A space goes before every name except the first, e.g. fields x and y give "(x
				// y)", and no fields give "()".
				s += ((!first)? " " : "") + f.getName();
				first = false;
			}

			return s + ")";
		}

		public
		String formatClassKeyword(Class<?> c, int ctype)
		{
			// ctype indexes CT_NAMES, e.g. CT_ENUM (6) gives ":enum".
			return ":" + ClassBuilder.CT_NAMES[ctype];
		}

		public
		String formatPackage(Class<?>c, Package pack)
		{
			if (pack == null)
				return "nil";
			// Attributes the package does not set are printed as "null" by StringBuilder.
			return new StringBuilder().append("(")
																.append(pack.getName())
																.append(" \"")
																.append(pack.getSpecificationTitle())
																.append(" ")
																.append(pack.getSpecificationVendor())
																.append(" ")
																.append(pack.getSpecificationVersion())
																.append("\" \"")
																.append(pack.getImplementationTitle())
																.append(" ")
																.append(pack.getImplementationVendor())
																.append(" ")
																.append(pack.getImplementationVersion())
																.append("\")")
																.toString();
		} // formatPackage(Class<?> c, Package pack)

		public
		String formatMethodsInfo(Class<?> c, Method[] methods)
		{
			String s = "(";
			boolean first = true;

			for (Method m : methods)
			{
				// Overloads are separated by their parameter lists, e.g. "(get*int
				// put*Object*Object)".
				s += ((!first)? " " : "") + mangleMethodName(m);
				first = false;
			}

			return s + ")";
		} // formatMethodsInfo(Class<?> c, Method[] methods)

		public
		String formatEnclosing(Class<?> c, Class<?> enclosing)
		{
			// Reads the enclosing class from c itself and prints its name, or nil.
			return className(c.getEnclosingClass());
		}
		
		public
		String formatModifiers(Class<?>c, int mod)
		{
			// The first list holds the declaring and enclosing classes, then flag keywords each
			// led by a space. The second holds modifier keywords each followed by a space.
			return new StringBuilder().append("(")
																.append(className(c.getDeclaringClass()))
																.append(" ")
																.append(className(c.getEnclosingClass()))
																.append(trueFalse(c.isAnnotation(), " :annotation"))
																.append(trueFalse(c.isAnonymousClass(), " :annonymous"))
																.append(trueFalse(c.isArray(), " :array"))
																.append(trueFalse(c.isEnum(), " :enum"))
																.append(trueFalse(c.isInterface(), " :interface"))
																.append(trueFalse(c.isLocalClass(), " :local"))
																.append(trueFalse(c.isMemberClass(), " :member"))
																.append(trueFalse(c.isPrimitive(), " :primitive"))
																.append(trueFalse(c.isSynthetic(), " :synthetic"))
																.append(") (")
																.append(trueFalse(Modifier.isAbstract(mod), ":abstract "))
																.append(trueFalse(Modifier.isFinal(mod), ":final "))
																.append(trueFalse(Modifier.isInterface(mod), ":interface "))
																.append(trueFalse(Modifier.isNative(mod), ":native "))
																.append(trueFalse(Modifier.isPrivate(mod), ":private "))
																.append(trueFalse(Modifier.isProtected(mod), ":protected "))
																.append(trueFalse(Modifier.isPublic(mod), ":public "))
																.append(trueFalse(Modifier.isStatic(mod), ":static "))
																.append(trueFalse(Modifier.isStrict(mod), ":strict "))
																.append(trueFalse(Modifier.isSynchronized(mod), ":synchronized "))
																.append(trueFalse(Modifier.isTransient(mod), ":transient "))
																.append(trueFalse(Modifier.isVolatile(mod), ":volatile"))
																.append(")")
																.toString();
		} // formatModifiers(Class<?> c, int mod)

		public
		String mangleMethodName(Method m)
		{
			String s = m.getName();

			// Parameter simple names are appended after "*", e.g. put(Object, Object) gives
			// "put*Object*Object" and an array parameter gives "*String[]".
			for (Class<?> params : m.getParameterTypes())
				s += "*" + params.getSimpleName();

			return s;
		}

		public
		String trueFalse(boolean bool, String trueValue)
		{
			return (bool)? trueValue : "";
		}

		public
		String className(Class<?> c)
		{
			// nil stands for an absent class, such as a top-level class's enclosing class.
			if (c == null)
				return "nil";
			else
				return c.getName();
		}

		public
		String formatRecordStructure()
		{
			// Printed before the opening parenthesis as ";" comment lines describing each record's
			// fields.
			return ";  (:type name (supers) (attr) (methods) enclosing_class\n" +
				     "; (declaring_class enclosing_class [:annotation :annonymous :array :enum :interface :local :member :primitive :synthetic]); ([:abstract :final :interface :native :private :protected :public :static :strict :synchronized :transient :volatile])); (packageName \"pakageSpecTitle packageSpecVendor packageSpecVersion\" \"packageImplTitle packageImplVendor packageImplVersion\"))";
		}

	} // LispClassFormater
} // class LispClassBuilder
