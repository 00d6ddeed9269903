/*
 * Reflects over Java classes and writes one record per class through a pluggable formatter, with
 * counts at the end. Class names are queued from jar or zip archives, class directories, name-list
 * files or stdin, and the archives and directories also become the class path. `process` builds a
 * class loader from those paths and drains the queue. Each loaded class is reflected for its
 * super, interfaces, fields, methods and enclosing class, and every type it references is recorded
 * and queued. An optional sanity pass then retries names that were recorded but never processed. A
 * subclass supplies the formatter and the filter that decides which classes, fields and methods
 * reach it.
 */
package fr.prineno.scheme_builder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A java to scheme like bytecode to stdout/stderr builder.
 */
public 
abstract
class ClassBuilder
{
	/**
	 * pre_fill counts names queued from archives, directories and lists. classes_not_found counts
	 * load and reflection failures. objects_proceded counts classes fully reflected, including
	 * those the filter later rejects.
	 */
	int pre_fill = 0;
	int classes_not_found   = 0;
	int objects_proceded    = 0;

	/**
	 * Per-kind tallies, raised by getClassKeyword once for each class that passes reflection.
	 */
	int interfaces          = 0;
	int enums               = 0;
	int classes             = 0;
	int abstract_classes    = 0;
	int anonymous           = 0;
	int member              = 0;
	int local               = 0;
	int annotations         = 0;

	/**
	 * Each CT_ code is an index into CT_NAMES, so the two must stay in the same order.
	 */
	public final static int CT_INTERFACE = 0;
	public final static int CT_CLASS     = 1;
	public final static int CT_ABSTRACT  = 2;
	public final static int CT_ANONYMOUS = 3;
	public final static int CT_LOCAL     = 4;
	public final static int CT_MEMBER    = 5;
	public final static int CT_ENUM      = 6;

	public final static String[] CT_NAMES =
	{
		"interface", "class", "abstract", "anonymous", "local", "member",
		"enum"
	};

	PrintStream   out;
	PrintStream   err;
	ClassFormater formater;
	ClassFilter   filter;

	/**
	 * Maps each seen name to its Class once processed, or to null while it is only referenced; the
	 * LinkedHashMap keeps insertion order. The queue holds names still waiting to be loaded.
	 */
	Map<String, Class<?>> class_loaded = new LinkedHashMap<String, Class<?>>();
	Queue<String>         queue        = new ConcurrentLinkedQueue<String>();
	/**
	 * Built in process from urls; null until then.
	 */
	ClassLoader           loader;
	ArrayList<URL>        urls;
	
	public
	void add_loader(String path)
		throws Exception
	{
		urls.add(make_url(path));
	} // add_loader(String path)
	
	public
	void add_loader(String [] paths)
		throws Exception
	{
		for (String p : paths)
		{
			urls.add(make_url(p));
		} // for p
	} // add_loader(String [] paths)
	
	public
	void add_loader(URL url)
		throws Exception
	{
		urls.add(url);
	} // add_loader(URL url)

	public
	void add_loader(URL [] urls)
		throws Exception
	{
		for (URL u : urls)
		{
			this.urls.add(u);
		} // for u
	} // add_loader(URL [] urls)

	/**
	 * formater and filter come from the subclass hooks, called here during construction.
	 */
	ClassBuilder()
	{
		this.out       = System.out;
		this.err       = System.err;
		this.formater  = get_class_formater();
		this.filter    = get_class_filter();
		this.urls      = new ArrayList<URL>();
	}

	/**
	 * The loader is built once from urls at the start, so every add_loader and list_from_paths
	 * call must come before this. It closes out and err at the end, so one run per instance.
	 */
	public
	void process()
		throws Exception
	{
		if (Main.option_verbose)
		{
			System.out.println(new StringBuilder().append(">> Processing :")
																						.append(queue.size())
																						.append(" items in queue")
																						.toString());
			System.out.println(urls.toString());
		}
		
		URL [] url = new URL[urls.size()];
		// The system class loader is the parent, so platform classes resolve through it.
		loader = new URLClassLoader(urls.toArray(url), 
																ClassLoader.getSystemClassLoader());
		
		Class<?> c;

		formater.displayStartProcessing();

		// process_class can append names through class_required, so the loop keeps going until no
		// referenced class is left unqueued, unless only asked classes are wanted.
		while ((c = get_next_class()) != null)
			process_class(c);

		// Each pass can process classes and record further names, so passes repeat until one
		// leaves objects_proceded unchanged. Failed loads do not raise the count, so the loop
		// ends.
		if (Main.option_sanity_check)
		{
			int proceded;
			do
			{
				proceded = objects_proceded;
				sanity_check();
			} while (proceded != objects_proceded);
		}
		
		formater.displayStopProcessing();
		// When no output file was set these are System.out and System.err themselves.
		this.out.close();
		this.err.close();
	}

	protected
	Class<?> loadClass(String class_name)
	{
		if (ignore_class(class_name))
			return null;

		try
		{
			// initialize is false, so static initializers of the inspected classes never run.
			return Class.forName(class_name, false, this.loader);
		}
		catch(Throwable e)
		{
			this.err.println(new StringBuilder().append(class_name)
																					.append(" ")
																					.append(e.getClass())
																					.append(": ")
																					.append(e.getMessage()));
			classes_not_found++;
			return null;
		}
	}

	protected
	boolean ignore_class(String class_name)
	{
		// A leading "[" marks an array class name such as "[Ljava.lang.String;"; these are skipped
		// unless option_load_array is set.
		if (!Main.option_load_array &&
				class_name.startsWith("["))
			return true;
		// Primitive names arrive from field and method types, and Class.forName cannot load them
		// by name.
		if ("int".equals(class_name) ||
				"long".equals(class_name) ||
				"float".equals(class_name) ||
				"boolean".equals(class_name) ||
				"double".equals(class_name) ||
				"short".equals(class_name) ||
				"void".equals(class_name) ||
				"char".equals(class_name) ||
				"byte".equals(class_name))
			return true;
		return false;
	}

	protected
	void process_class(Class<?> c)
	{
		String class_name = c.getName();
		// Registered before reflection, so a class referring to itself finds its own name in
		// class_required and is not queued again.
		class_loaded.put(class_name, c);

		// state names the step in progress, so a failure prints, for example, "Foo: Dependency
		// error(fields) : ...".
		String state = "super";
		try
		{
			Class<?>     superClass = getSuperClass(c);
			state = "inter";
			Class []     interfaces = getInterfaces(c);
			state = "fields";
			Field []     fields     = getFieldsInfo(c);
			state = "methods";
			Method []    methods    = getMethodsInfo(c);
			state = "enclosing";
			Class<?>     enclosing  = getEnclosing(c);

			// Counted before filtering, so rejected classes are still part of the total.
			objects_proceded++;
			if (filter.filter_class(c))
				formater.displayClass(c, getClassKeyword(c), 
															superClass, interfaces, fields, methods, enclosing);
		} catch (Throwable e) {
			this.err.println(new StringBuilder().append(class_name)
																	.append(": Dependency error(")
																	.append(state).append(") : ")
																	.append(e.getClass())
																	.append(" ")
																	.append(e.getMessage()));
			classes_not_found++;
		}
	} // process_class(Class<?> c)

	private
	Field [] getFieldsInfo(Class<?> c)
	{
		Field [] dfields = c.getDeclaredFields();
		ArrayList<Field> fields = new ArrayList<Field>();

		for (Field f : dfields)
		{

			// The field's type is recorded even when the filter drops the field.
			class_required(f.getType());
			if (filter.filter_field(f))
				fields.add(f);
		} // for field
		dfields = new Field[fields.size()];
		return fields.toArray(dfields);
	} // getFieldsInfo(Class<?> c)

	private
	Method [] getMethodsInfo(Class<?> c)
	{
		Method [] dmethods = c.getDeclaredMethods();
		ArrayList<Method> methods = new ArrayList<Method>();

		for (Method m : dmethods)
		{
			// Return, parameter and exception types are all recorded, whether or not the method is
			// kept.
			class_required(m.getReturnType());
			for (Class<?> p_type : m.getParameterTypes())
				class_required(p_type);
			for (Class<?> e_type : m.getExceptionTypes())
				class_required(e_type);
			if (filter.filter_method(m))
				methods.add(m);
		} // for m
		dmethods = new Method[methods.size()];
		return methods.toArray(dmethods);
	} // getMethodsInfo(Class<?> c)

	void setOutputFile(FileOutputStream output_file)
	{
		// Must be called before process, which writes to this stream and closes it.
		this.out = new PrintStream(output_file);
	} // setOutputFile(FileOutputStream output_file)

	void setErrorFile(FileOutputStream error_file)
	{
		this.err = new PrintStream(error_file);
	} // setErrorFile(FileOutputStream error_file)

	private
	Class<?> getEnclosing(Class<?> c)
	{
		Class<?> enc = c.getEnclosingClass();
		if (enc != null)
			class_required(enc);
		return enc;
	} // getEnclosing(Class<?> c)

	private
	Class<?> getSuperClass(Class<?> c)
	{
		Class<?> superClass = c.getSuperclass();
		if (superClass != null)
			class_required(superClass);
		return superClass;
	} // getSuperClass(Class<?> c)

	private
	Class<?>[] getInterfaces(Class<?> c)
	{
		Class []     interfaces = c.getInterfaces();
		for (Class<?> iface : interfaces)
		{
			class_required(iface);
		}
		return interfaces;
	} // getInterfaces(Class<?> c)
	
	/**
	 * Records a referenced class and queues it for loading unless it is
	 * already known or only the asked classes are processed.
	 */
	protected
	void class_required(Class<?> aClass)
	{
		// containsKey is used instead of get because a name mapped to null is still known.
		String  name = aClass.getName();
		if (class_loaded.containsKey(name))
			return;
		class_loaded.put(name, null);

		// With only_asked the name stays mapped to null without being queued, so sanity_check
		// later reports it as not loaded and tries it.
		if (Main.option_only_asked)
			return;

		queue.add(name);

	} // class_required(Class<?> aClass)

	public
	void sanity_check()
	{
		if (Main.option_verbose)
		{
			display_stats(System.out);
			System.out.println("Sanity check");
		}
		// Iterates over a copy because process_class and class_required add entries to
		// class_loaded during the loop, which would break iteration of the live entry set.
		for (Map.Entry<String, Class<?>> entry : new ArrayList<Map.Entry<String, Class<?>>>(this.class_loaded.entrySet()))
		{
			if (entry.getValue() == null)
			{
				String class_name = entry.getKey();

				if (ignore_class(class_name))
					continue;

				err.println(new StringBuilder("==> Not loaded: ").append(class_name));

				Class <?> c = loadClass(class_name);
				if (c !=  null)
					process_class(c);
			} // if get_value
		} // for entry
	}

	protected
	URL make_url(String path)
		throws Exception
	{
		return new File(path).toURI().toURL();
	} // make_url(String path)

	/**
	 * Turns a class file path into a class name.
	 */
	protected
	String javaize_name(String name)
	{
		// Cuts at the last dot and then turns separators into dots, e.g. "com/foo/Bar.class" →
		// "com/foo/Bar" → "com.foo.Bar". A name without a dot makes substring throw.
		int len =  name.lastIndexOf('.');
		return name.substring(0, len).replace(File.separatorChar, '.').replace('/', '.');
	} // javaize_name(String name)

	protected
	int getClassKeyword(Class<?> c)
	{
		// The order of tests picks the kind. An interface matches first, and an abstract static
		// nested class becomes CT_ABSTRACT and counts in abstract_classes, not member.
		if (c.isInterface())
		{
			interfaces++;
			return CT_INTERFACE;
		}
		else if (c.isAnonymousClass())
		{
			anonymous++;
			return CT_ANONYMOUS;
		}
		else if ((c.getModifiers() & Modifier.ABSTRACT) != 0)
		{
			abstract_classes++;
			return CT_ABSTRACT;
		}
		else if (c.isEnum())
		{
			enums++;
			return CT_ENUM;
		}
		else if (c.isLocalClass())
		{
			local++;
			return CT_LOCAL;
		}
		else if (c.isMemberClass())
		{
			member++;
			return CT_MEMBER;
		}
		classes++;
		return CT_CLASS;
	} // getClassKeyword(Class<?> c)

	public
	void display_stats(PrintStream stream)
	{
		formater.displayStats(stream);
	}
	
	/**
	 * Queues the classes found in jar or zip files, directories and class
	 * list files.
	 */
	public
	void list_from_paths(String [] paths)
		throws Exception
	{
		for (String path : paths)
		{
			// Archives are both put on the class path and scanned for class names.
			if (path.endsWith(".jar") || path.endsWith(".zip"))
			{
				add_loader(path);
				list_from_jar(path);
			}
			else
			{
				File file = new File(path);
				// Paths that do not exist are skipped without a message. Existing plain files are
				// read as lists of class names.
				if (file.exists())
					if (file.isDirectory())
					{
						add_loader(file.toURI().toURL());
						// The root path plus a trailing separator is the prefix stripped from
						// every found file, leaving a package-relative path.
						list_from_directory(file, file.getPath() + File.separator);
					}
					else
						list_from_file(path);
			} // if else
		} // for string
	} // list_from_paths(String [] paths)

	private
	void list_from_jar(String path)
		throws Exception
	{
		Enumeration<? extends ZipEntry> entries = null;
		// The type is chosen by suffix. Another suffix leaves entries null, and the loop below
		// then does nothing.
		if (path.endsWith(".jar"))
		{
			JarFile jar_file = new JarFile(path);
			entries = jar_file.entries();
		}
		else if (path.endsWith(".zip"))
		{
			ZipFile zip_file = new ZipFile(path);
			entries = zip_file.entries();
		}

		while (entries != null && entries.hasMoreElements())
		{
			ZipEntry entry = entries.nextElement();
			// Archive entry names use '/', which javaize_name turns into dots.
			if (!entry.isDirectory() &&
					entry.getName().endsWith(".class"))
			{
				pre_fill(entry.getName());
			}
		} // while entries...
	} // list_from_jar(String path)
	
	private
	void pre_fill(String item)
	{
		// Pre-filled names are not put in class_loaded, so get_next_class finds no entry and loads
		// them.
		queue.add(javaize_name(item));
		pre_fill++;
	}
	
	private
	void list_from_directory(File dir, String prefix)
	{
		// The root prefix passes unchanged through the recursion, so nested files keep their full
		// package path.
		for(File file: dir.listFiles())
		{
			if (file.getPath().endsWith(".class"))
			{
				pre_fill(file.getPath().substring(prefix.length()));
			}
			else if (file.isDirectory())
			{
				list_from_directory(file, prefix);
			}
		} // for each file
	} // list_from_directory(File dir, String prefix)

	public
	void list_from_stdin()
		throws Exception
	{
		list_from_file(null);
	} // list_from_stdin()
	
	public
	void list_from_file(String path)
		throws Exception
	{
		Reader reader = null;
		// A null path means reading stdin; list_from_stdin relies on this.
		if (path == null)
		{
			reader = new InputStreamReader(System.in);
		} // if
		else
		{
			reader = new FileReader(path);
		}
		
		BufferedReader file = new BufferedReader(reader);
		
		String line;
		while ((line = file.readLine()) != null)
		{
			// Each line is queued as is, with no trimming.
			queue.add(line);
			pre_fill++;
		}
		reader.close();
	} // list_from_file(String path)
	
	public
	Class<?> get_next_class()
	{
		String class_name = "";
		Class<?> c = null;

		// Names already mapped to a Class are skipped. Unmapped or null-mapped names are loaded,
		// and a failed load moves on to the next name. Returns null once the queue is empty.
		while ((class_name = queue.poll()) != null)
		{
			if (class_loaded.get(class_name) == null)
				c = loadClass(class_name);

			if (c != null)
				return c;
		}
		return null;
	} // get_next_class()

	abstract
	ClassFormater get_class_formater();
	
	public
	interface ClassFormater
	{
		public
		void displayStartProcessing();

		public
		void displayStopProcessing();

		public
		void displayStats(PrintStream stream);

		public
		void displayClass(Class<?> c, int ctype,
											Class<?> superClass, Class<?>[] interfaces,
											Field[] fields, Method []methods, 
											Class<?> enclosing);
	} // interface ClassFormater

	/**
	 * Prints through the enclosing builder's out, read at each call, so an output file set after
	 * construction is used. The order is record header and opening text, then class records, then
	 * stats and closing text.
	 */
	abstract
	class AbstractClassFormater
		implements ClassFormater
	{
		public
		void displayClass(Class<?> c, int ctype, Class<?> superClass, Class<?>[] interfaces, 
											Field[] fields, Method []methods, Class<?> enclosing)
		{
			out.println(formatClass(c, ctype, superClass, interfaces, fields, methods, enclosing));
		}

		public
		void displayStartProcessing()
		{
			out.println(formatRecordStructure());
			out.println(formatStartProcessing());
		}

		public
		void displayStopProcessing()
		{
			// Stats go to out just before the closing text.
			displayStats(out);
			out.println(formatStopProcessing());
		}
		
		public
		void displayStats(PrintStream stream)
		{
			stream.println(formatStat());
		}

		public
		abstract
		String formatClass(Class<?> c, int ctype,
											 Class<?> superClass, Class<?>[] interfaces,
											 Field[] fields, Method []methods, 
											 Class<?> enclosing);

		public
		abstract
		String formatStopProcessing();
		
		public
		abstract
		String formatRecordStructure();
		
		abstract
		String formatStartProcessing();

		public
		abstract
		String formatStat();
	} // class AbstractClassFormater
	
	abstract
	ClassFilter get_class_filter();

	/**
	 * Keeps every class but only instance fields and methods that are neither private nor static.
	 */
	class ClassFilterOnlyObject implements ClassFilter
	{
		public
		boolean filter_class(Class<?> c)
		{
			return true;
		} // filter_class(Class<?> c)

		public
		boolean filter_field(Field field)
		{
			if ((field.getModifiers() & Modifier.STATIC) == 0)
				return true;
			return false;
		} // filter_field(Field field)
		
		public
		boolean filter_method(Method method)
		{
			if ((method.getModifiers() & (Modifier.PRIVATE | Modifier.STATIC)) == 0)
				return true;
			return false;
		} // filter_method(Method method)
	} // class ClassFilterOnlyObject


	/**
	 * Keeps all fields and drops a method only when it is both private and static.
	 */
	class ClassFilterOnlyObjectAndStatic implements ClassFilter
	{
		public
		boolean filter_class(Class<?> c)
		{
			return true;
		} // filter_class(Class<?> c)

		public
		boolean filter_field(Field field)
		{
			return true;
		} // filter_field(Field field)
		
		public
		boolean filter_method(Method method)
		{
			int mod = method.getModifiers();
			if (((mod & Modifier.PRIVATE) != 0) &&
					((mod & Modifier.STATIC) != 0))
				return false;
			return true;
		} // filter_method(Method method)
	} // class ClassFilterOnlyObjectAndStatic

	class ClassFilterAcceptAll implements ClassFilter
	{
		public
		boolean filter_class(Class<?> c)
		{
			return true;
		} // filter_class(Class<?> c)

		public
		boolean filter_field(Field field)
		{
			return true;
		} // filter_field(Field field)
		
		public
		boolean filter_method(Method method)
		{
			return true;
		} // filter_method(Method method)
	} // class ClassFilterAcceptAll

	/**
	 * true means the class, field or method is passed to the formatter.
	 */
	public
	interface ClassFilter
	{
		public
		boolean filter_class(Class<?> c);

		public
		boolean filter_field(Field field);
		
		public
		boolean filter_method(Method method);
	} // interface ClassFilter
} // class ClassBuilder
