;; A caller of the library: a Loader over a parent loader of its own, with two methods taken over.
(import '(im.chit.velbero Loader)
        '(java.io ByteArrayOutputStream)
        '(java.net URLClassLoader)
        '(java.nio.file Files)
        '(java.nio.file.attribute FileAttribute))

(def dir (Files/createTempDirectory "velbero-example" (make-array FileAttribute 0)))
(spit (str (.resolve dir "greeting.txt")) "hello from the parent's folder")

(def parent (URLClassLoader. (into-array [(.toURL (.toUri dir))])))
(def loader (Loader. parent))

(println "state: " (.state loader))
(println "parent:" (.getParent loader) (identical? parent (.getParent loader)))
(println "resource:" (slurp (.getResource loader "greeting.txt")))
(println "class:   " (.loadClass loader "clojure.lang.Keyword"))

(intern 'velbero.load '-findClass
        (fn [this name]
          (println "  -findClass asked for" name)
          (Class/forName name)))
(println "findClass:" (.findClass loader "java.util.UUID"))

(intern 'velbero.load '-loadClass-String-OutputStream
        (fn [this name out]
          (.write out (.getBytes (str "loading " name)))
          (.loadClass this name)))
(let [out (ByteArrayOutputStream.)
      c (.loadClass loader "java.util.UUID" out)]
  (println "loadClass with a stream:" c "/ wrote:" (str out)))
