/*
 * Holds a fixed catalog of pets, joins it with the store entries listed by the Wings catalog, and
 * keeps the equipped pet id per account in pets.json. ALL is built once, so storePets, storePet,
 * byId and name all work from the pets that passed the season check at class load. equip replaces
 * the file with a single "pet" property and then runs every listener, and equipped reads that
 * property back.
 */
package net.bravovan.launcher.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/** The pets and the equipped pet, per account, written to {@code pets.json}. */
public final class PetsSetting {
    public record Pet(String id, String name, String accent) {}

    /** The reindeer is only offered in December. */
    private static boolean inSeason(String id) {
        // The month is only checked while ALL is built, so the month when the class loads decides
        // whether the reindeer is in the list; every other id always passes.
        return !"reindeer".equals(id) || LocalDate.now().getMonthValue() == 12;
    }

    /**
     * Stream.toList gives an unmodifiable list, so callers cannot add or remove pets at runtime.
     */
    public static final List<Pet> ALL = Stream.of(
            new Pet("ember",    "Ember Drake",        "#ff3a2a"),
            new Pet("frost",    "Frost Drake",        "#38b6ff"),
            new Pet("shadow",   "Shadow Drake",       "#8a3cff"),
            new Pet("void",     "Void Drake",         "#c040ff"),
            new Pet("bone",     "Bone Drake",         "#6dff4a"),
            new Pet("ghost",    "Boo the Ghost",      "#78d8ff"),
            new Pet("owl",      "Aurora Owl",         "#3ff0c8"),
            new Pet("panda",    "Momo the Red Panda", "#ff8a3a"),
            new Pet("jelly",    "Nebula Jelly",       "#ff5ad8"),
            new Pet("moon",     "Luna the Pyjama Moon","#7e8cff"),
            new Pet("shark",    "Finn the Sky Shark", "#3aa8ff"),
            new Pet("reindeer", "Jingle the Reindeer","#ff3b3b"),
            new Pet("kitsune",  "Yuki the Kitsune",   "#5ab4ff"),
            new Pet("penguin",  "Pebble the Penguin", "#ffb028"),
            new Pet("hedgehog", "Piko the Hedgehog",  "#d8a060"),
            new Pet("toucan",   "Toco the Toucan",    "#ffb020"),
            new Pet("monkey",   "Kiki the Capuchin",  "#e0a060"),
            new Pet("tiger",    "Raja the Tiger Cub", "#ff9a2a"),
            new Pet("mini",     "Mini-Me",            "#ffc23a")
    ).filter(p -> inSeason(p.id())).toList();

    private PetsSetting() {}

    /** Price, description and art hashes come from the Wings catalog; the pet itself is baked in here. */
    public record StorePet(Pet pet, String itemId, int price, boolean inStore, String description,
                           String sheetSha, String previewSha) {}

    /** The baked pets that the Wings catalog lists, with their store data. */
    public static List<StorePet> storePets() {
        List<JsonObject> server = WingsCatalog.serverItems("pet");
        List<StorePet> out = new ArrayList<>();
        // The outer loop runs over ALL, so results follow the baked order, and a pet whose id the
        // server lists twice is added twice.
        for (Pet pet : ALL) {
            for (JsonObject o : server) {
                // A server item matches a baked pet by its prefixed id, e.g. baked "ember" matches
                // item "pet_ember".
                if (("pet_" + pet.id()).equals(o.get("id").getAsString())) {
                    JsonObject files = o.has("files") && o.get("files").isJsonObject()
                            ? o.getAsJsonObject("files") : new JsonObject();
                    // Missing fields fall back as follows: price 2400, not in store, empty
                    // description, and null sheet and preview hashes.
                    out.add(new StorePet(pet, "pet_" + pet.id(),
                            o.has("price") ? o.get("price").getAsInt() : 2400,
                            o.has("inStore") && o.get("inStore").getAsBoolean(),
                            o.has("description") ? o.get("description").getAsString() : "",
                            files.has("sheet") ? files.get("sheet").getAsString() : null,
                            files.has("preview") ? files.get("preview").getAsString() : null));
                }
            }
        }
        return out;
    }

    public static Optional<StorePet> storePet(String id) {
        return storePets().stream().filter(p -> p.pet().id().equals(id)).findFirst();
    }

    /**
     * Ownership is looked up under the same "pet_" item id that storePets builds.
     */
    public static boolean owns(String id) { return StoreOwnership.owns("pet_" + id); }

    /** A baked pet by id. */
    public static Optional<Pet> byId(String id) {
        return ALL.stream().filter(p -> p.id().equals(id)).findFirst();
    }

    private static Path file() { return VeloPaths.accountConfig("pets.json"); }

    /** The equipped pet id, or null when none is equipped. */
    public static String equipped() {
        try {
            if (!Files.exists(file())) return null;
            // A missing file, a JSON null "pet" and any read or parse error all return null, the
            // same as having nothing equipped.
            JsonObject json = JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonObject();
            return json.has("pet") && !json.get("pet").isJsonNull() ? json.get("pet").getAsString() : null;
        } catch (IOException | RuntimeException ignored) { return null; }
    }

    public static void equip(String id) {
        JsonObject json = new JsonObject();
        // Gson stores a null id as JSON null, so equip(null) unequips, and equipped then returns
        // null.
        json.addProperty("pet", id);
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), json.toString(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
        // Listeners run even when the write failed, and the copy-on-write list lets them be added
        // or removed while this loop is running.
        LISTENERS.forEach(Runnable::run);
    }

    public static String name(String id) {
        // Unknown ids, including the reindeer outside December, show as "None".
        return id == null ? "None" : byId(id).map(Pet::name).orElse("None");
    }

    /** Runs whenever a pet is equipped. */
    public static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
}
