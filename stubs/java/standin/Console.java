// The stand-in server's console: words read from standard input, and every output line (colour codes stripped).
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

public final class Console {
    public interface Word { void run(String[] args) throws Exception; }

    private static final Pattern COLOUR = Pattern.compile("(?i)&#[0-9a-f]{6}|[§&][0-9a-fk-orx]");
    static final Map<String, Word> WORDS = new ConcurrentHashMap<>();

    private Console() {}

    public static void register(String word, Word action) { WORDS.put(word, action); }

    public static synchronized void print(String line) { System.out.println(COLOUR.matcher(line).replaceAll("")); }

    // Each line of a message as `[who] line`.
    static void say(String who, String message) { for (String line : message.split("\n", -1)) print("[" + who + "] " + line); }

    public static Player player(String name) {
        Person person = Server.it.person(name);
        if (person == null || !person.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return person;
    }

    // Runs one console line: the word, then its arguments (cmd, tab and chat keep their text as typed).
    static void run(String line) {
        String text = line.stripLeading();
        if (text.isBlank() || text.startsWith("#")) return;
        int space = text.indexOf(' ');
        String word = space < 0 ? text : text.substring(0, space), rest = space < 0 ? "" : text.substring(space + 1);
        Word action = WORDS.get(word);
        if (action == null) { print("[console] Unknown word: " + word); return; }
        try {
            action.run(word.equals("cmd") || word.equals("tab") || word.equals("chat") ? rest.split(" ", -1)
                    : rest.isBlank() ? new String[0] : rest.strip().split("\\s+"));
        } catch (Throwable error) {
            print("[ERROR] " + (error.getMessage() == null ? error.toString() : error.getMessage()));
        }
    }
}
