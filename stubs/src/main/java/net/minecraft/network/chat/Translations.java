// Stand-in for Minecraft's language table (not the real game): en_us.json of every namespace on the classpath.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The namespaces are "minecraft" and the id of every fabric.mod.json on the classpath; each
 * assets/&lt;namespace&gt;/lang/en_us.json found is merged in. A missing key translates to itself.
 */
final class Translations {
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static Map<String, String> table;

    private Translations() {
    }

    static String format(String key, Object[] args) {
        String pattern = table().getOrDefault(key, key);
        Matcher matcher = PLACEHOLDER.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement;
            if (matcher.group(2).equals("%")) {
                replacement = "%";
            } else {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                // An index outside the arguments keeps the placeholder text here, whereas
                // Minecraft's translatable text then shows the whole pattern with no arguments
                // filled in.
                replacement = index >= 0 && index < args.length ? argument(args[index]) : matcher.group();
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String argument(Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    private static synchronized Map<String, String> table() {
        if (table == null) {
            Map<String, String> loaded = new HashMap<>();
            // The few game strings the mod shows, standing in for the game's own language file.
            loaded.put("gui.cancel", "Cancel");
            loaded.put("options.on", "ON");
            loaded.put("options.off", "OFF");
            loaded.put("options.generic_value", "%s: %s");
            try {
                ClassLoader loader = Translations.class.getClassLoader();
                Set<String> namespaces = new LinkedHashSet<>(List.of("minecraft"));
                // Minecraft instead merges the en_us file of every namespace in the enabled
                // resource packs; here only the ids of mods whose fabric.mod.json is on the
                // classpath count.
                for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                    namespaces.add(read(url).get("id").getAsString());
                }
                for (String namespace : namespaces) {
                    for (URL url : Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
                        read(url).entrySet().forEach(entry -> loaded.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            table = loaded;
        }
        return table;
    }

    private static JsonObject read(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
