/*
 * Loads one screen of gallery rows on a background thread. loadInBackground downloads and parses
 * the catalogue, fills the public dictionary and vipFolders maps along the way, and builds the row
 * list for the chosen type, folder and subfolder. deliverResult caches that list and
 * onStartLoading hands the cache back, so one loader instance downloads only once. Every row gets
 * rows.size() as its id when created, so ids always equal positions. The public maps are filled
 * only by a load and never cleared, so a second load overwrites matching keys.
 */
package com.bumptech.glide.samples.gallery;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fetches the gallery catalogue, ImagePickerDialogFragment.galleryUrl() + "/gallery.json", and
 * builds the rows of one type: its folders (folder null), the subfolders or items of a folder, or
 * the items of a subfolder. The catalogue holds, per type, an array of
 * {"folder": name, "vip": date (optional), "files": F}, where F lists either the items, each a
 * size quad [x1,y1,x2,y2] ([] for 0,0,512,512; the file is "%03d.webp" of its number) or a file
 * name (as the shape names of frames/shapes), or subfolder objects {"folder", "vip", "files"} of
 * the same kind. "dictionary" holds, per type, word -> {"folder\\subfolder" or "folder" ->
 * [file numbers]} for search. A list starts with one row (the clear row of frames and
 * backgrounds, a categories title otherwise) and ends with a no_more row.
 */
public class MediaStoreDataLoader extends AsyncTaskLoader<List<MediaStoreData>> {

    /**
     * Frame for an item listed as [] or as a file name.
     */
    private static final int[] FULL_FRAME = {0, 0, 512, 512};

    /**
     * Replaced only when download and parse succeed; otherwise it keeps its previous content, and
     * with an empty object the rows reduce to the first row and no_more.
     */
    public JSONObject galleryJsonObj = new JSONObject();
    /**
     * Word -> place key -> file numbers, for this loader's type only.
     */
    public final Map<String, HashMap<String, JSONArray>> dictionary = new HashMap<>();
    /** Display word -> dictionary words; the catalogue carries no translations, so it stays empty. */
    public final Map<String, JSONArray> dictionaryTranslation = new HashMap<>();
    /** "folder/subfolder" ("folder/" without subfolders) -> vipDate of its items. */
    public final Map<String, String> vipFolders = new HashMap<>();

    private final MediaStoreData.Type type;
    private final String folder;
    private final String subfolder;
    /**
     * Last delivered rows, reused by onStartLoading.
     */
    private List<MediaStoreData> data;

    public MediaStoreDataLoader(Context context, MediaStoreData.Type type, String folder, String subfolder) {
        super(context);
        this.type = type;
        this.folder = folder;
        this.subfolder = subfolder;
    }

    /** "old_paper" reads "Old paper". */
    public String getFolderName(String name) {
        String text = name.replace('_', ' ');
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1);
    }

    @Override
    protected void onStartLoading() {
        // A cached result is delivered again without touching the network; a null cache starts
        // loadInBackground.
        if (data != null) deliverResult(data);
        else forceLoad();
    }

    @Override
    public List<MediaStoreData> loadInBackground() {
        String base = ImagePickerDialogFragment.galleryUrl();
        try (InputStream in = new URL(base + "/gallery.json").openStream()) {
            galleryJsonObj = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("MediaStoreDataLoader", "catalogue: " + e);
        }
        List<MediaStoreData> rows = new ArrayList<>();
        // label is the plural type name used in subtitles such as "15 " + label; every type other
        // than frames, backgrounds and overlays gets R.string.ai.
        String label = getContext().getString(type == MediaStoreData.Type.frames ? R.string.frames
                : type == MediaStoreData.Type.backgrounds ? R.string.backgrounds
                : type == MediaStoreData.Type.overlays ? R.string.overlays : R.string.ai);
        // title is shown only by the categories row of types other than frames and backgrounds;
        // inside a folder it is the subfolder's display name when one is chosen.
        String title = folder == null ? getContext().getString(R.string.folders_categories) : getFolderName(subfolder != null ? subfolder : folder);
        if (type == MediaStoreData.Type.frames || type == MediaStoreData.Type.backgrounds) {
            // frames and backgrounds start with a selectable clear row, file clear.webp and an
            // empty url, instead of a title row.
            MediaStoreData.Type clear = type == MediaStoreData.Type.frames ? MediaStoreData.Type.clear_frame : MediaStoreData.Type.clear_background;
            rows.add(new MediaStoreData(0, folder, subfolder, false, false, "clear.webp", "", clear, getContext().getString(R.string.clear), "", 0, 0, 512, 512, MediaStoreData.Group.categories, null));
        } else {
            rows.add(new MediaStoreData(0, folder, subfolder, false, false, "", "", MediaStoreData.Type.categories, title, "", 0, 0, 512, 512, MediaStoreData.Group.categories, null));
        }
        try {
            // A missing dictionary, or no entry for this type, gives an empty iterator, so the
            // loop does nothing.
            JSONObject words = galleryJsonObj.optJSONObject("dictionary") == null ? null : galleryJsonObj.getJSONObject("dictionary").optJSONObject(type.name());
            for (Iterator<String> it = words == null ? new ArrayList<String>().iterator() : words.keys(); it.hasNext(); ) {
                String word = it.next();
                HashMap<String, JSONArray> places = new HashMap<>();
                for (Iterator<String> p = words.getJSONObject(word).keys(); p.hasNext(); ) {
                    String place = p.next();
                    places.put(place, words.getJSONObject(word).getJSONArray(place));
                }
                dictionary.put(word, places);
            }
            JSONArray folders = galleryJsonObj.optJSONArray(type.name());
            for (int i = 0; folders != null && i < folders.length(); i++) {
                JSONObject f = folders.getJSONObject(i);
                String name = f.getString("folder");
                String vip = f.has("vip") ? f.getString("vip") : null;
                JSONArray files = f.getJSONArray("files");
                // Whether a folder has subfolders is decided by its first entry alone; an empty
                // files array counts as flat.
                boolean hasSubfolders = files.length() > 0 && files.get(0) instanceof JSONObject;
                // Flat folders are keyed "name/"; subfolders get "name/sub" and take the folder's
                // vip when they have none of their own.
                if (!hasSubfolders && vip != null) vipFolders.put(name + "/", vip);
                int count = 0;
                for (int s = 0; hasSubfolders && s < files.length(); s++) {
                    JSONObject sub = files.getJSONObject(s);
                    String subName = sub.getString("folder");
                    String subVip = sub.has("vip") ? sub.getString("vip") : vip;
                    if (subVip != null) vipFolders.put(name + "/" + subName, subVip);
                    JSONArray items = sub.getJSONArray("files");
                    // count totals the items of all subfolders for the folder's subtitle, e.g. 10
                    // and 5 give "15 " + label.
                    count += items.length();
                    // Inside a folder with no subfolder chosen, each subfolder becomes a cover
                    // row; with a matching subfolder chosen, its items are listed. At the top
                    // level folder is null, so name.equals(folder) is false and neither branch
                    // runs.
                    if (name.equals(folder) && subfolder == null)
                        rows.add(cover(rows.size(), base, name, subName, items, getFolderName(subName), items.length() + " " + label, subVip));
                    else if (name.equals(folder) && subName.equals(subfolder))
                        addItems(rows, base, name, subName, items, subVip);
                }
                if (!hasSubfolders) {
                    count = files.length();
                    // A flat folder lists all its items when it is the chosen folder; subfolder is
                    // not checked here.
                    if (name.equals(folder)) addItems(rows, base, name, null, files, vip);
                }
                // At the top level each folder gets one cover row, taken from the first item of
                // its first subfolder or of its own list; a folder whose first list is empty gets
                // no row.
                JSONArray first = hasSubfolders ? files.getJSONObject(0).getJSONArray("files") : files;
                if (folder == null && first.length() > 0)
                    rows.add(cover(rows.size(), base, name, hasSubfolders ? files.getJSONObject(0).getString("folder") : null, first, getFolderName(name), count + " " + label, vip));
            }
        } catch (Exception e) {
            // Any format error stops the walk where it is; rows built so far are kept and the
            // closing row is still added.
            Log.e("MediaStoreDataLoader", "catalogue format: " + e);
        }
        // The closing no_more row has an empty frame and is added even when nothing loaded.
        rows.add(new MediaStoreData(rows.size(), null, null, false, false, "", "", MediaStoreData.Type.no_more, getContext().getString(R.string.no_more), "", 0, 0, 0, 0, MediaStoreData.Group.categories, null));
        return rows;
    }

    /** A folder or subfolder row, shown with the image of its first item. */
    private MediaStoreData cover(int id, String base, String name, String subName, JSONArray items, String title, String subtitle, String vip) throws Exception {
        // item() is used here for index 0 only, to borrow the first item's file name and url.
        MediaStoreData item = item(id, base, name, subName, items, 0, vip);
        // At the top level the subfolder is dropped from the row, so it names only the folder even
        // when its image comes from a subfolder.
        return new MediaStoreData(id, name, folder == null ? null : subName, false, false, item.name, item.url, type, title, subtitle, 0, 0, 512, 512, MediaStoreData.Group.categories, vip);
    }

    private void addItems(List<MediaStoreData> rows, String base, String name, String subName, JSONArray items, String vip) throws Exception {
        for (int j = 0; j < items.length(); j++) rows.add(item(rows.size(), base, name, subName, items, j, vip));
    }

    private MediaStoreData item(int id, String base, String name, String subName, JSONArray items, int j, String vip) throws Exception {
        Object entry = items.get(j);
        // String entries are file names; any other entry is named by its 1-based position,
        // zero-padded to three digits: index 0 gives "001.webp", index 11 gives "012.webp".
        String file = entry instanceof String ? (String) entry : String.format(Locale.US, "%03d", j + 1) + ".webp";
        JSONArray quad = entry instanceof JSONArray ? (JSONArray) entry : new JSONArray();
        // Only an array of exactly four numbers sets the frame; strings, [] and other lengths fall
        // back to FULL_FRAME.
        int[] frame = quad.length() == 4 ? new int[]{quad.getInt(0), quad.getInt(1), quad.getInt(2), quad.getInt(3)} : FULL_FRAME;
        String url = base + "/" + type + "/" + name + (subName != null ? "/" + subName : "") + "/" + file;
        return new MediaStoreData(id, name, subName, false, false, file, url, type, "", "", frame[0], frame[1], frame[2], frame[3], MediaStoreData.Group.categories, vip);
    }

    @Override
    protected void onStopLoading() {
        // A stopped loader abandons a running load.
        cancelLoad();
    }

    @Override
    public void deliverResult(List<MediaStoreData> rows) {
        data = rows;
        // The result is cached even while stopped, so the next onStartLoading delivers it without
        // loading again.
        if (isStarted()) super.deliverResult(rows);
    }
}
