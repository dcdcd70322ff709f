/*
 * Checks that Loader hands its constructors and class-loading methods to functions held in vars of
 * the velbero.load namespace. Each test binds some of those vars to functions built by evaluating
 * Clojure source and then calls the matching Loader member. Afterwards, restore unbinds the method
 * vars and puts the saved -init back, so no test depends on another's bindings or on the order in
 * which tests run.
 */
package im.chit.velbero;

import static org.junit.jupiter.api.Assertions.*;

import clojure.lang.Atom;
import clojure.lang.IFn;
import clojure.lang.PersistentArrayMap;
import clojure.lang.RT;
import clojure.lang.Var;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoaderTest {
    // Loader's class init loads velbero.load; the root of -init is kept to restore it after each test.
    private static final Object INIT;

    static{
        new Loader();
        INIT = var("-init").getRawRoot();
    }

    private static Var var(String name){
        return RT.var("velbero.load", name);
    }

    /**
     * load-string reads and evaluates every form in code and returns the value of the last one.
     */
    private static Object eval(String code){
        return RT.var("clojure.core", "load-string").invoke(code);
    }

    // binds velbero.load/NAME to the function that the Clojure code evaluates to
    private static void bind(String name, String code){
        var(name).bindRoot(eval(code));
    }

    @AfterEach
    void restore(){
        // -init is rebound rather than unbound, because every constructor throws
        // UnsupportedOperationException while -init is unbound, as the last test shows.
        for(String name : new String[]{"-findClass", "-loadClass", "-loadClass-String",
                                       "-loadClass-String-OutputStream", "-main"})
            var(name).unbindRoot();
        var("-init").bindRoot(INIT);
    }

    @Test
    void namespaceIsLoaded(){
        // Resolving map to clojure.core/map shows that the refer step ran inside velbero.load.
        assertEquals(RT.var("clojure.core", "map"), eval("(ns-resolve 'velbero.load 'map)"));
        assertEquals(true, eval("(contains? (loaded-libs) 'velbero.load)"));
        Map<?, ?> meta = (Map<?, ?>) var("-init").meta();
        assertEquals(11, meta.get(RT.keyword(null, "line")));
        assertEquals("velbero/load.clj", meta.get(RT.keyword(null, "file")));
        assertEquals("([])", RT.printString(meta.get(RT.keyword(null, "arglists"))));
    }

    @Test
    void defaultLoaderUsesSystemLoader() throws Exception{
        Loader loader = new Loader();
        // With the default -init, the second element of its result, an empty map, becomes the
        // state field.
        assertEquals(PersistentArrayMap.EMPTY, loader.state);
        assertSame(ClassLoader.getSystemClassLoader(), loader.getParent());
        assertSame(RT.class, loader.loadClass("clojure.lang.RT"));
    }

    @Test
    void parentLoaderServesWhatOnlyItHolds(@TempDir Path dir) throws Exception{
        Files.writeString(dir.resolve("only-parent.txt"), "hi");
        // A null parent delegates only to the bootstrap loader, so the system class path is not
        // searched and only dir adds resources.
        ClassLoader parent = new URLClassLoader(new URL[]{dir.toUri().toURL()}, null);
        Loader loader = new Loader(parent);
        assertSame(parent, loader.getParent());
        assertEquals(PersistentArrayMap.EMPTY, loader.state);
        assertNotNull(loader.getResource("only-parent.txt"));
        // The default loader's parent is the system loader, which cannot see dir, so the resource
        // is not found.
        assertNull(new Loader().getResource("only-parent.txt"));
    }

    @Test
    void boundFunctionTakesOverMethod(){
        Loader loader = new Loader();
        bind("-findClass", "(fn [this n] (if (= n \"x\") String (throw (ClassNotFoundException. n))))");
        assertSame(String.class, loader.findClass("x"));
        assertThrows(ClassNotFoundException.class, () -> loader.findClass("y"));
        // Binding the root to null, rather than unbinding it, makes findClass fall back to the
        // inherited lookup, which finds no class named x.
        var("-findClass").bindRoot(null);
        assertThrows(ClassNotFoundException.class, () -> loader.findClass("x"));

        // -loadClass takes variable arguments and serves each loadClass overload that has no more
        // specific binding.
        bind("-loadClass", "(fn [this & args] Long)");
        assertSame(Long.class, loader.loadClass("q"));
        bind("-loadClass-String", "(fn [this n] Integer)");
        assertSame(Integer.class, loader.loadClass("q"));
        // The two-argument form still goes to -loadClass, since only the one-String overload is
        // taken over by -loadClass-String.
        assertSame(Long.class, loader.loadClass("q", false));
    }

    @Test
    void loadClassWithOutputStream(){
        Loader loader = new Loader();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With neither -loadClass-String-OutputStream nor -loadClass bound, the stream overload
        // throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> loader.loadClass("z", out));
        bind("-loadClass", "(fn [this & args] Long)");
        assertSame(Long.class, loader.loadClass("z", out));
        bind("-loadClass-String-OutputStream", "(fn [this n out] (.write out 65) Short)");
        assertSame(Short.class, loader.loadClass("z", out));
        // The function writes byte 65, which is A in ASCII, so the text shows it received the
        // caller's own stream.
        assertEquals("A", out.toString());
    }

    @Test
    void mainAppliesMainToArguments(){
        UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
                                                       () -> Loader.main(new String[]{"a"}));
        assertEquals("velbero.load/-main not defined", e.getMessage());
        Atom got = new Atom(null);
        // The outer function closes over the atom, so the -main it returns stores its argument
        // sequence there.
        var("-main").bindRoot(((IFn) eval("(fn [got] (fn [& args] (reset! got args)))")).invoke(got));
        Loader.main(new String[]{"a", "b"});
        // main passes each string as a separate argument, and & args collects them into the
        // sequence ("a" "b").
        assertEquals("(\"a\" \"b\")", RT.printString(got.deref()));
    }

    @Test
    void constructorsNeedInitAndItsTwoParts(){
        ClassLoader parent = getClass().getClassLoader();
        var("-init").unbindRoot();
        assertThrows(UnsupportedOperationException.class, Loader::new);
        assertThrows(UnsupportedOperationException.class, () -> new Loader(parent));
        // Each arity returns a vector holding only the constructor arguments and no state map, so
        // reading the second element fails with IndexOutOfBoundsException.
        bind("-init", "(fn ([] [[]]) ([p] [[p]]))");
        assertThrows(IndexOutOfBoundsException.class, Loader::new);
        assertThrows(IndexOutOfBoundsException.class, () -> new Loader(parent));
    }
}
