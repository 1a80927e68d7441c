/*
 * Records text rendering as a JSON array of commands. The first entry holds the page width and
 * height, and later entries are setFont and drawText calls in the order they were made. save
 * writes the array to shots/<pageId>.shot under the app files directory. replay reads that file
 * back and feeds each command to a PageRenderer on a canvas of the same size. Order matters, since
 * each drawText uses the font set by the latest setFont before it.
 */
package app.fonts;

import app.files.BookFolders;

import util.IoUtils;

import android.content.Context;
import android.graphics.Canvas;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import font.FontDescriptor;

public final class CanvasRecorder {
    /**
     * Starts with the geometry entry from the constructor; later calls only append.
     */
    private final JSONArray commands = new JSONArray();

    CanvasRecorder(PageRenderer.RenderSize geometry) {
        try {
            commands.put(new JSONObject()
                .put("cmd", "geometry")
                .put("width", geometry.size.width)
                .put("height", geometry.size.height));
        } catch (JSONException ignored) {
        }
    }

    public static void replay(Context context, long pageId, Canvas canvas, PageRenderer renderer) {
        try {
            JSONArray commands = new JSONArray(IoUtils.readText(
                BookFolders.getInstance(context).getAppFilesDir() + "/shots/" + pageId + ".shot"));
            JSONObject geometry = commands.optJSONObject(0);
            // Nothing is drawn unless entry 0 is a geometry record that matches the canvas size
            // exactly; for example, a 1080x1920 recording on a 1080x1800 canvas is skipped.
            if (geometry == null || !"geometry".equals(geometry.optString("cmd"))) {
                return;
            }
            if (geometry.optInt("width") != canvas.getWidth() || geometry.optInt("height") != canvas.getHeight()) {
                return;
            }
            // Any error, including a missing file or a malformed entry, ends replay silently,
            // possibly after some commands were already drawn.
            for (int i = 1; i < commands.length(); i++) {
                replayCommand(commands.getJSONObject(i), canvas, renderer);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void replayCommand(JSONObject command, Canvas canvas, PageRenderer renderer) throws JSONException {
        // Command names not listed here fall through the switch and are skipped.
        switch (command.getString("cmd")) {
            case "setFont":
                JSONArray fontEntries = command.getJSONArray("entries");
                List<FontDescriptor> entries = new ArrayList<>(fontEntries.length());
                for (int i = 0; i < fontEntries.length(); i++) {
                    entries.add(FontDescriptor.fromId(fontEntries.getString(i)));
                }
                boolean verticalScript = false;
                // A missing "c" key leaves verticalScript false instead of failing the command;
                // every other key is required.
                try {
                    verticalScript = command.getBoolean("c");
                } catch (JSONException ignored) {
                }
                renderer.setFont(entries,
                    command.getInt("size"),
                    command.getBoolean("b"),
                    command.getBoolean("i"),
                    command.getBoolean("u"),
                    command.getBoolean("s"),
                    verticalScript);
                break;
            case "drawText":
                renderer.drawString(canvas,
                    command.getInt("x"),
                    command.getInt("y"),
                    command.getString("text"));
                break;
        }
    }

    void addText(final int x, final int y, final String text) {
        try {
            // An anonymous JSONObject subclass fills itself in its initializer; a JSONException
            // there propagates to the catch, and the command is dropped.
            commands.put(new JSONObject() {{
                put("cmd", "drawText");
                put("text", text);
                put("x", x);
                put("y", y);
            }});
        } catch (JSONException ignored) {
        }
    }

    void addSetFont(final java.util.List<FontDescriptor> fontEntries,
                    final int fontSize,
                    final boolean bold,
                    final boolean italic,
                    final boolean underline,
                    final boolean didotBatnikAndmDash,
                    final boolean verticalScript) {
        try {
            commands.put(new JSONObject() {{
                put("cmd", "setFont");
                JSONArray entries = new JSONArray();
                // Fonts are stored by id and rebuilt with FontDescriptor.fromId on replay.
                for (FontDescriptor entry : fontEntries) {
                    entries.put(entry.id);
                }
                put("entries", entries);
                put("size", fontSize);
                put("b", bold);
                put("i", italic);
                put("u", underline);
                put("s", didotBatnikAndmDash);
                put("c", verticalScript);
            }});
        } catch (JSONException ignored) {
        }
    }

    public void save(Context context, long pageId) {
        String dir = BookFolders.getInstance(context).getAppFilesDir() + "/shots";
        // Creates the shots directory if it is absent; the mkdirs result is not checked.
        new File(dir).mkdirs();
        IoUtils.writeText(dir + "/" + pageId + ".shot", commands.toString());
    }
}
