package velbero;

import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.LockingTransaction;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;

import java.util.Arrays;

/**
 * Holds the symbols, vars and metadata that the static block uses to enter the velbero.load
 * namespace and define its -init var.
 */
public class load__init {
	public static Keyword const__9;

	public static Var const__3;

	public static Keyword const__4;

	public static AFn const__11;

	public static Object const__6;

	public static Var const__0;

	public static AFn const__1;

	public static AFn const__2;

	public static Keyword const__5;
	public static Keyword const__7;

	public static Object const__8;

	public static Object const__10;

	static {
		try {
			// Must run before load, because load reads every constant assigned here and would
			// otherwise hit null fields.
			__init0();
			clojure.lang.Compiler.pushNSandLoader(Class.forName("velbero.load__init")
					.getClassLoader());
			try {
				load();
			} finally {
				// Pops the bindings pushed just above, so they are removed even when load throws.
				Var.popThreadBindings();
			}
		} catch (Throwable undeclared$) {
			// The original throwable escapes unwrapped, including checked exceptions, through
			// rethrow$.
			throw rethrow$(undeclared$);
		}
	}

	public static void load() {
		((IFn) const__0.getRawRoot()).invoke(const__1);
		new load$loading__4910__auto__().invoke();

		// The transaction is skipped only when the namespace is clojure.core; velbero.load and
		// clojure.core are different symbols, so here it always runs.
		if (!const__1.equals(const__2)) {
			try {
				LockingTransaction.runInTransaction(new load$fn__2471());
			} catch (Exception e) {
				throw rethrow$(e);
			}
		}

		// Metadata is set before the root is bound: empty arglist, line 11, column 1, file
		// velbero/load.clj.
		const__3.setMeta((IPersistentMap) const__11);
		const__3.bindRoot(new load$_init());

	}

	/**
	 * The metadata that load applies comes from const__11, which builds its own copies of the keys
	 * and values also stored in the fields above.
	 */
	public static void __init0() {
		const__0 = RT.var("clojure.core", "in-ns");
		const__1 = Symbol.intern(null, "velbero.load");
		const__2 = Symbol.intern(null, "clojure.core");
		const__3 = RT.var("velbero.load", "-init");
		const__4 = RT.keyword(null, "file");
		const__5 = RT.keyword(null, "column");
		const__6 = 1;
		const__7 = RT.keyword(null, "line");
		const__8 = 11;
		const__9 = RT.keyword(null, "arglists");
		const__10 = PersistentList
				.create(Arrays.asList(new Object[] {RT.vector(new Object[] {})}));
		const__11 = (AFn) RT.map(new Object[] {RT.keyword(null, "arglists"),
				PersistentList.create(Arrays.asList(new Object[] {RT.vector(new Object[] {})}))
				, RT.keyword(null, "column"), 1, RT.keyword(null, "line"), 11,
				RT.keyword(null, "file"), "velbero/load.clj"});
	}

	// Rethrows any throwable without requiring it to be declared
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The cast to T is erased, so checked throwables pass without a throws clause; the return
		// type lets callers write throw rethrow$(e).
		throw (T) thrown;
	}
}
