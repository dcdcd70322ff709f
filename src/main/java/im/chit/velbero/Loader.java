/*
 * A ClassLoader whose every overridden operation is delegated to Clojure functions held in private
 * Vars of the velbero.load namespace. Class initialisation interns those Vars and then loads the
 * namespace source, which binds them. Each constructor calls -init and keeps the second element of
 * its result as state. Every override reads its Var when called and passes this plus its own
 * arguments to the function, otherwise falling back to ClassLoader. Checked exceptions thrown by
 * those functions leave through rethrow$ unchanged.
 */
package im.chit.velbero;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;

public class Loader extends ClassLoader{
    /**
     * Second element of the -init result, set once by whichever constructor ran; the delegated
     * functions receive this loader as their first argument and can read it from there.
     */
    public final Object state;

    /**
     * -init is called with no arguments by the no-arg constructor and with the parent loader by
     * the one-arg constructor; either way its result must be indexable by RT.nth at positions 0
     * and 1.
     */
    private final static Var initVar =
        Var.internPrivate("velbero.load", "-init");

    private final static Var mainVar =
        Var.internPrivate("velbero.load", "-main");

    private final static Var findLibraryVar =
        Var.internPrivate("velbero.load", "-findLibrary");

    private final static Var getPackagesVar =
        Var.internPrivate("velbero.load", "-getPackages");

    private final static Var getResourceVar =
        Var.internPrivate("velbero.load", "-getResource");

    private final static Var getClassLoadingLockVar =
        Var.internPrivate("velbero.load", "-getClassLoadingLock");

    private final static Var findResourceVar =
        Var.internPrivate("velbero.load", "-findResource");

    private final static Var clearAssertionStatusVar =
        Var.internPrivate("velbero.load", "-clearAssertionStatus");

    private final static Var definePackageVar =
        Var.internPrivate("velbero.load", "-definePackage");

    private final static Var findResourcesVar =
        Var.internPrivate("velbero.load", "-findResources");

    private final static Var toStringVar =
        Var.internPrivate("velbero.load", "-toString");

    private final static Var getResourcesVar =
        Var.internPrivate("velbero.load", "-getResources");

    private final static Var getPackageVar =
        Var.internPrivate("velbero.load", "-getPackage");

    private final static Var setPackageAssertionStatusVar =
        Var.internPrivate("velbero.load", "-setPackageAssertionStatus");

    /**
     * Shared fallback for all three loadClass overloads when the overload's own Var is unbound or
     * nil, so a single function bound here must accept both the two- and three-argument calls.
     */
    private final static Var loadClassVar =
        Var.internPrivate("velbero.load", "-loadClass");

    private final static Var setDefaultAssertionStatusVar =
        Var.internPrivate("velbero.load", "-setDefaultAssertionStatus");

    private final static Var getResourceAsStreamVar =
        Var.internPrivate("velbero.load", "-getResourceAsStream");

    private final static Var hashCodeVar =
        Var.internPrivate("velbero.load", "-hashCode");

    private final static Var cloneVar =
        Var.internPrivate("velbero.load", "-clone");

    private final static Var setClassAssertionStatusVar =
        Var.internPrivate("velbero.load", "-setClassAssertionStatus");

    private final static Var findClassVar =
        Var.internPrivate("velbero.load", "-findClass");

    private final static Var equalsVar =
        Var.internPrivate("velbero.load", "-equals");

    /**
     * These three per-signature Vars are checked before loadClassVar, letting one overload be
     * redefined without touching the others.
     */
    private final static Var loadClassBooleanVar =
        Var.internPrivate("velbero.load", "-loadClass-String-boolean");

    private final static Var loadClassStringVar =
        Var.internPrivate("velbero.load", "-loadClass-String");

    private final static Var loadClassOutputStreamVar =
        Var.internPrivate("velbero.load", "-loadClass-String-OutputStream");

    static{
        // The Vars above are interned first, still unbound. Loading /velbero/load afterwards binds
        // them, so every Var must be declared before this block runs.
        RT.var("clojure.core", "load").invoke("/velbero/load");
    }

    /**
     * Static so that -init can run inside the this(...) argument, before any superclass
     * constructor, where instance members are not yet usable; unbound or nil -init throws instead.
     */
    private static Object initResult(ClassLoader parent){
        Var v = initVar;
        Object init;
        if((init = (v.isBound() ? v.get() : null)) != null)
            return ((IFn) init).invoke(parent);
        else
            throw new UnsupportedOperationException("velbero.load/-init not defined");
    }

    public Loader(){
        Var v = initVar;
        Object init, ret;
        if((init = (v.isBound() ? v.get() : null)) != null){
            ret = ((IFn) init).invoke();
        }else{
            throw new UnsupportedOperationException("velbero.load/-init not defined");
        }

        // The implicit super() runs before this line, so ClassLoader's default parent applies here
        // whatever -init places in slot 0.
        RT.nth(ret, 0);
        state = RT.nth(ret, 1);
    }

    public Loader(ClassLoader parent){
        this(initResult(parent));
    }

    // takes the result of -init so that it is invoked only once
    private Loader(Object ret){
        // The parent is the first item of the first element: an -init result of [[p] s] gives
        // super(p) and state s; anything other than a ClassLoader there fails the cast.
        super((ClassLoader)
              RT.nth(RT.nth(ret, 0), 0));
        state = RT.nth(ret, 1);
    }

    public Object getClassLoadingLock(String p0){
        Var v = getClassLoadingLockVar;
        Object f;
        // Each override looks up its Var on every call, so redefining a function in velbero.load
        // takes effect without reloading this class. An unbound or nil Var falls back to the
        // superclass method.
        return (f = (v.isBound() ? v.get() : null)) != null ? ((IFn) f).invoke(this, p0) : super.getClassLoadingLock(p0);
    }

    public String findLibrary(String p0){
        Var v = findLibraryVar;
        Object f;
        return (f = (v.isBound() ? v.get() : null)) != null ? (String) ((IFn) f).invoke(this, p0) : super.findLibrary(p0);
    }

    /**
     * ClassLoader.findResources declares IOException but this override does not; catching every
     * Throwable and passing it to rethrow$ lets checked exceptions still reach the caller as
     * thrown.
     */
    public Enumeration findResources(String p0){
        try{
            Var v = findResourcesVar;
            Object f;
            return (f = (v.isBound() ? v.get() : null)) != null ? (Enumeration) ((IFn) f).invoke(this, p0) : super.findResources(p0);
        }catch(Throwable undeclared$){
            throw rethrow$(undeclared$);
        }
    }

    public Enumeration getResources(String p0){
        try{
            Var v = getResourcesVar;
            Object f;
            return (f = (v.isBound() ? v.get() : null)) != null ? (Enumeration) ((IFn) f).invoke(this, p0) : super.getResources(p0);
        }catch(Throwable undeclared$){
            throw rethrow$(undeclared$);
        }
    }

    /**
     * A nil return from the function casts to null, which callers of getResource read as not
     * found.
     */
    public URL getResource(String p0){
        Var v = getResourceVar;
        Object f;
        return (f = (v.isBound() ? v.get() : null)) != null ? (URL) ((IFn) f).invoke(this, p0) : super.getResource(p0);
    }

    public boolean equals(Object p0){
        Var v = equalsVar;
        Object f;
        // The function's result is unboxed as a Boolean, so it must return true or false rather
        // than nil.
        return (f = (v.isBound() ? v.get() : null)) != null ? (boolean) ((IFn) f).invoke(this, p0) : super.equals(p0);
    }

    public URL findResource(String p0){
        Var v = findResourceVar;
        Object f;
        return (f = (v.isBound() ? v.get() : null)) != null ? (URL) ((IFn) f).invoke(this, p0) : super.findResource(p0);
    }

    public Package[] getPackages(){
        Var v = getPackagesVar;
        Object f;
        return (f = (v.isBound() ? v.get() : null)) != null ? (Package[]) ((IFn) f).invoke(this) : super.getPackages();
    }

    /**
     * Without a bound function this falls to ClassLoader.findClass, which throws
     * ClassNotFoundException; the catch carries that checked exception out undeclared.
     */
    public Class findClass(String p0){
        try{
            Var v = findClassVar;
            Object f;
            return (f = (v.isBound() ? v.get() : null)) != null ? (Class) ((IFn) f).invoke(this, p0) : super.findClass(p0);
        }catch(Throwable undeclared$){
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Because of the short-circuit ||, f ends up as the first non-nil function; it is called as (f
     * this name resolve).
     */
    public Class loadClass(String p0, boolean p1){
        try{
            Var v;
            Object f;
            if((f = ((v = loadClassBooleanVar).isBound() ? v.get() : null)) != null
               || (f = ((v = loadClassVar).isBound() ? v.get() : null)) != null)
                return (Class) ((IFn) f).invoke(this, p0, p1);
            else
                return super.loadClass(p0, p1);
        }catch(Throwable undeclared$){
            throw rethrow$(undeclared$);
        }
    }

    public void setClassAssertionStatus(String p0, boolean p1){
        Var v = setClassAssertionStatusVar;
        Object f;
        // The function's return value is discarded, as in the other void overrides.
        if((f = (v.isBound() ? v.get() : null)) != null)
            ((IFn) f).invoke(this, p0, p1);
        else
            super.setClassAssertionStatus(p0, p1);
    }

    /**
     * ClassLoader does not implement Cloneable, so the superclass path throws
     * CloneNotSupportedException, a checked exception that rethrow$ passes on.
     */
    public Object clone(){
        try{
            Var v = cloneVar;
            Object f;
            return (f = (v.isBound() ? v.get() : null)) != null ? ((IFn) f).invoke(this) : super.clone();
        }catch(Throwable undeclared$){
            throw rethrow$(undeclared$);
        }
    }

    public int hashCode(){
        Var v = hashCodeVar;
        Object f;
        // Any Number is accepted and narrowed with intValue, which keeps the low 32 bits: a Long
        // of 4294967297 yields 1.
        return (f = (v.isBound() ? v.get() : null)) != null ? ((Number) ((IFn) f).invoke(this)).intValue() : super.hashCode();
    }

    public void setDefaultAssertionStatus(boolean p0){
        Var v = setDefaultAssertionStatusVar;
        Object f;
        if((f = (v.isBound() ? v.get() : null)) != null)
            ((IFn) f).invoke(this, p0);
        else
            super.setDefaultAssertionStatus(p0);
    }

    public Package getPackage(String p0){
        Var v = getPackageVar;
        Object f;
        return (f = (v.isBound() ? v.get() : null)) != null ? (Package) ((IFn) f).invoke(this, p0) : super.getPackage(p0);
    }

    public void clearAssertionStatus(){
        Var v = clearAssertionStatusVar;
        Object f;
        if((f = (v.isBound() ? v.get() : null)) != null)
            ((IFn) f).invoke(this);
        else
            super.clearAssertionStatus();
    }

    public InputStream getResourceAsStream(String p0){
        Var v = getResourceAsStreamVar;
        Object f;
        return (f = (v.isBound() ? v.get() : null)) != null ? (InputStream) ((IFn) f).invoke(this, p0) : super.getResourceAsStream(p0);
    }

    /**
     * No override is declared for this eight-argument signature, so a call passes through whatever
     * access ClassLoader gives it.
     */
    public Package definePackage(String p0,
                                              String p1,
                                              String p2,
                                              String p3,
                                              String p4,
                                              String p5,
                                              String p6,
                                              URL p7){

        Var v = definePackageVar;
        Object f;
        // All eight arguments follow this positionally, so the bound function takes nine
        // parameters.
        return (f = (v.isBound() ? v.get() : null)) != null ? (Package) ((IFn) f).invoke(this, p0, p1, p2, p3, p4, p5, p6, p7) : super.definePackage(p0, p1, p2, p3, p4, p5, p6, p7);
    }

    public void setPackageAssertionStatus(String p0, boolean p1){
        Var v = setPackageAssertionStatusVar;
        Object f;
        if((f = (v.isBound() ? v.get() : null)) != null)
            ((IFn) f).invoke(this, p0, p1);
        else
            super.setPackageAssertionStatus(p0, p1);
    }

    /**
     * Same lookup order as the two-argument form: -loadClass-String first, then -loadClass, with
     * the function called as (f this name).
     */
    public Class loadClass(String p0){
        try{
            Var v;
            Object f;
            if((f = ((v = loadClassStringVar).isBound() ? v.get() : null)) != null
               || (f = ((v = loadClassVar).isBound() ? v.get() : null)) != null)
                return (Class) ((IFn) f).invoke(this, p0);
            else
                return super.loadClass(p0);
        }catch(Throwable undeclared$){
            throw rethrow$(undeclared$);
        }
    }

    public String toString(){
        Var v = toStringVar;
        Object f;
        return (f = (v.isBound() ? v.get() : null)) != null ? (String) ((IFn) f).invoke(this) : super.toString();
    }

    /**
     * An extra overload not found in ClassLoader, so there is no superclass behaviour to fall back
     * on and a missing function is reported by exception.
     */
    public Class loadClass(String p0, OutputStream p1){
        Var v;
        Object f;
        if((f = ((v = loadClassOutputStreamVar).isBound() ? v.get() : null)) != null
           || (f = ((v = loadClassVar).isBound() ? v.get() : null)) != null)
            return (Class) ((IFn) f).invoke(this, p0, p1);
        else
            throw new UnsupportedOperationException("loadClass (velbero.load/-loadClass not defined?)");
    }

    /**
     * Runs the static initialiser first, so velbero.load is loaded before -main is looked up.
     */
    public static void main(String[] args){
        Var v = mainVar;
        Object f;
        if((f = (v.isBound() ? v.get() : null)) != null)
            ((IFn) f).applyTo(RT.seq(args));
        else
            throw new UnsupportedOperationException("velbero.load/-main not defined");
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T{
        // The cast to T is erased at runtime, so the original Throwable is thrown as is; declaring
        // a RuntimeException return lets callers write throw rethrow$(e) and end the path for the
        // compiler.
        throw (T) thrown;
    }
}
