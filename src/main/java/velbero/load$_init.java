package velbero;

import clojure.lang.AFunction;
import clojure.lang.PersistentArrayMap;
import clojure.lang.RT;

// velbero.load/-init: gives [[] {}] with no argument and [[parent] {}] with the parent loader.
public final class load$_init extends AFunction {
	public Object invoke() {
		return RT.vector(new Object[] {RT.vector(new Object[] {}), PersistentArrayMap.EMPTY});
	}

	public Object invoke(Object parent) {
		return RT.vector(new Object[] {RT.vector(new Object[] {parent}), PersistentArrayMap.EMPTY});
	}
}
