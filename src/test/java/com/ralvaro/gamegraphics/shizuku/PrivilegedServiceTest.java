/*
 * Drives the privileged service through its binder proxy against real files under the emulated
 * storage path, checking which shell commands and config paths it accepts and what status strings
 * it returns. Each test gets a fresh proxy whose binder field holds a new service instance. clean
 * runs both before and after every test, removing the two game directories and any parents left
 * empty. Every reply is a string array whose first element is a status code, with "0" meaning
 * success. File contents cross the interface as Base64 text built by the enc helpers.
 */
package com.ralvaro.gamegraphics.shizuku;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The privileged service's own rules, against real files at the games' fixed paths. Calls go
 * through the binder interface (proxy over the service stub, as the app reaches it).
 */
@RunWith(RobolectricTestRunner.class)
public class PrivilegedServiceTest {
    /**
     * DATA ends with a slash so the paths below can be built by plain concatenation.
     */
    private static final String DATA = "/storage/emulated/0/Android/data/";
    private static final File PUBG = new File(DATA + "com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Config/Android");
    private static final File USER = new File(PUBG, "UserCustom.ini");
    private static final File ENJOY = new File(PUBG, "EnjoyCJZC.ini");
    private static final File ARENA = new File(DATA + "com.tencent.mf.uam/files/UE4Game/UAGame/UAGame/Saved/Config");
    private static final File ARENA_ANDROID = new File(ARENA, "Android");
    private static final File ENGINE = new File(ARENA_ANDROID, "Engine.ini");
    /**
     * ORIGINAL and STAGING sit beside the Arena Config directory, not inside it; the restore test
     * reads the backup as ORIGINAL/Android/Engine.ini, so the whole Config directory is what ends
     * up there.
     */
    private static final File ORIGINAL = new File(ARENA.getPath() + ".szksdk-original");
    private static final File STAGING = new File(ARENA.getPath() + ".szksdk-staging");
    /**
     * The full success reply: status "0" with an empty second element.
     */
    private static final String[] OK = {"0", ""};

    private IPrivilegedService service;

    @Before
    public void setUp() {
        // clean also runs first, so files left by an interrupted earlier run can't affect this
        // test.
        clean();
        PrivilegedServiceProxy proxy = new PrivilegedServiceProxy();
        // Setting the binder field directly sends each call through the proxy into the service in
        // the same process.
        proxy.binder = new PrivilegedService();
        service = proxy;
    }

    @After
    public void clean() {
        delete(new File(DATA + "com.tencent.tmgp.pubgmhd"));
        delete(new File(DATA + "com.tencent.mf.uam"));
        // Also the parents the tests made, while they are empty.
        File parent = new File(DATA);
        // File.delete only removes an empty directory, so the climb stops at the first ancestor
        // that still holds other entries.
        while (parent != null && parent.delete()) {
            parent = parent.getParentFile();
        }
    }

    @Test
    public void onlyTheTwoForceStopsRun() throws Exception {
        assertArrayEquals(OK, service.execute(new String[] {"am", "force-stop", "com.tencent.tmgp.pubgmhd"}));
        assertArrayEquals(OK, service.execute(new String[] {"am", "force-stop", "com.tencent.mf.uam"}));
        // Each refused command differs from an allowed one in a single way: another package,
        // another subcommand, wrapped in a shell, extra arguments, or no command at all. Every one
        // must answer "126".
        String[][] refused = {
                {"am", "force-stop", "com.android.settings"},
                {"am", "start", "com.tencent.mf.uam"},
                {"sh", "-c", "am force-stop com.tencent.mf.uam"},
                {"am", "force-stop", "com.tencent.mf.uam", "--user", "0"},
                null,
        };
        for (String[] command : refused) {
            // Arrays.toString(null) gives "null", so the failure message names the command even
            // for the null entry.
            assertEquals(Arrays.toString(command), "126", service.execute(command)[0]);
        }
    }

    @Test
    public void onlyTheFiveConfigFilesAreReadOrWrittenAndOnlyEnjoyIsDeleted() throws Exception {
        // mkdirs returns false for an existing directory, and clean has just removed it, so true
        // means both trees were created now.
        assertTrue(PUBG.mkdirs() && ARENA_ANDROID.mkdirs());
        write(USER, "user");
        // Two entries resolve to the allowed UserCustom.ini but are spelled with .. or //, so only
        // the exact path string is accepted, not one that merely normalizes to it.
        String[] refused = {
                "/etc/hostname",
                new File(PUBG, "Other.ini").getPath(),
                PUBG + "/../Android/UserCustom.ini",
                PUBG + "//UserCustom.ini",
                null,
        };
        for (String path : refused) {
            assertEquals(path, "126", service.readFile(path)[0]);
            assertEquals(path, "126", service.writeFile(path, enc("x"))[0]);
        }
        // Refused writes must create nothing and leave the existing file's content as it was.
        assertEquals(Arrays.asList("UserCustom.ini"), list(PUBG));
        assertEquals("user", read(USER));

        // An allowed name that resolves elsewhere (a symlink) is refused too.
        File outside = File.createTempFile("outside", ".ini");
        try {
            Files.write(outside.toPath(), "secret".getBytes(UTF_8));
            // ENGINE becomes a symlink to a temp file outside the game tree; a read must not
            // return "secret" and a write must not change it.
            Files.createSymbolicLink(ENGINE.toPath(), outside.toPath());
            assertEquals("126", service.readFile(ENGINE.getPath())[0]);
            assertEquals("126", service.writeFile(ENGINE.getPath(), enc("x"))[0]);
            assertEquals("secret", read(outside));
        } finally {
            // The dangling ENGINE link is removed by clean, whose delete helper never follows
            // links.
            outside.delete();
        }

        write(ENJOY, "enjoy");
        // Only EnjoyCJZC.ini may be deleted, and only by its exact path; the /./ spelling is
        // refused.
        assertEquals("126", service.deleteFile(USER.getPath())[0]);
        assertEquals("126", service.deleteFile(PUBG + "/./EnjoyCJZC.ini")[0]);
        assertTrue(USER.exists() && ENJOY.exists());
        assertArrayEquals(OK, service.deleteFile(ENJOY.getPath()));
        assertFalse(ENJOY.exists());
        // Deleting an already absent file still answers OK.
        assertArrayEquals(OK, service.deleteFile(ENJOY.getPath()));
    }

    @Test
    public void missingFilesGive2AndOversizedOnesGive27() throws Exception {
        // Writing into a missing directory gives "2", and the directory must not be created as a
        // side effect.
        assertEquals("2", service.writeFile(USER.getPath(), enc("x"))[0]);
        assertFalse(PUBG.exists());
        assertTrue(PUBG.mkdirs());
        assertEquals("2", service.readFile(USER.getPath())[0]);

        byte[] profile = "[UserCustom DeviceProfile]\n".getBytes(UTF_8);
        assertArrayEquals(OK, service.writeFile(USER.getPath(), enc(profile)));
        assertArrayEquals(new String[] {"0", enc(profile)}, service.readFile(USER.getPath()));

        // 262145 zero bytes count as oversized on the way in and on the way out; the refused write
        // leaves the earlier profile in place.
        byte[] big = new byte[262145];
        assertEquals("27", service.writeFile(USER.getPath(), enc(big))[0]);
        assertArrayEquals(profile, Files.readAllBytes(USER.toPath()));
        // Written directly, bypassing the service, so the read side's size check is tested
        // separately.
        Files.write(ENJOY.toPath(), big);
        assertEquals("27", service.readFile(ENJOY.getPath())[0]);
    }

    @Test
    public void peaceEliteReplacementIsInstalledAndRestored() throws Exception {
        assertTrue(PUBG.mkdirs());
        write(USER, "orig");
        // EnjoyCJZC.ini did not exist before, so this install creates it.
        assertArrayEquals(OK, service.installPeaceEliteReplacement(enc("new"), enc("enjoy")));
        assertEquals("new", read(USER));
        assertEquals("enjoy", read(ENJOY));
        // A second install keeps the first backup.
        assertArrayEquals(OK, service.installPeaceEliteReplacement(enc("newer"), enc("enjoy2")));
        assertEquals("newer", read(USER));

        // EnjoyCJZC.ini was absent before, so the restore removes it; nothing is left beside them.
        assertArrayEquals(OK, service.restorePeaceEliteOriginal());
        assertEquals("orig", read(USER));
        // The listing shows no backup files left behind and EnjoyCJZC.ini gone again.
        assertEquals(Arrays.asList("UserCustom.ini"), list(PUBG));
        // With no backup left, a second restore answers "2".
        assertEquals("2", service.restorePeaceEliteOriginal()[0]);
    }

    @Test
    public void failedPeaceEliteInstallRollsBack() throws Exception {
        assertTrue(PUBG.mkdirs());
        write(USER, "orig");
        write(ENJOY, "enjoy-orig");
        // "A" is one Base64 character, which the decoder rejects, so the install fails with "1"
        // and both files keep their contents.
        assertEquals("1", service.installPeaceEliteReplacement(enc("new"), "A")[0]);
        assertEquals("orig", read(USER));
        assertEquals(Arrays.asList("EnjoyCJZC.ini", "UserCustom.ini"), list(PUBG));

        // After an install, a failing one puts the originals back.
        assertArrayEquals(OK, service.installPeaceEliteReplacement(enc("new"), enc("enjoy")));
        // The failure comes after a successful install, yet both files return to their state
        // before the first install, not to that install's content. The second element starts with
        // the exception's class name.
        String[] failed = service.installPeaceEliteReplacement(enc("newer"), enc(new byte[262145]));
        assertEquals("1", failed[0]);
        assertTrue(failed[1], failed[1].startsWith("IllegalArgumentException"));
        assertEquals("orig", read(USER));
        assertEquals("enjoy-orig", read(ENJOY));
        assertEquals(Arrays.asList("EnjoyCJZC.ini", "UserCustom.ini"), list(PUBG));
    }

    @Test
    public void arenaBreakoutReplacementIsInstalledAndRestored() throws Exception {
        assertTrue(ARENA_ANDROID.mkdirs());
        write(ENGINE, "engine-orig");
        write(new File(ARENA_ANDROID, "Input.ini"), "input");
        // The install replaces the whole Android directory with three files, so Input.ini is
        // absent from the listing below.
        assertArrayEquals(OK, service.installArenaBreakoutReplacement(enc("e"), enc("g"), enc("u")));
        assertEquals(Arrays.asList("Engine.ini", "GameUserSettings.ini", "UserDefineConfig.ini"), list(ARENA_ANDROID));
        assertEquals("e", read(ENGINE));
        assertEquals("u", read(new File(ARENA_ANDROID, "UserDefineConfig.ini")));
        // STAGING exists only while an install runs.
        assertFalse(STAGING.exists());
        // A second install keeps the first backup.
        assertArrayEquals(OK, service.installArenaBreakoutReplacement(enc("e2"), enc("g"), enc("u")));
        assertEquals("e2", read(ENGINE));
        assertEquals("engine-orig", read(new File(ORIGINAL, "Android/Engine.ini")));

        assertArrayEquals(OK, service.restoreArenaBreakoutOriginal());
        // Restore brings back the original directory, Input.ini included, and removes the backup.
        assertEquals(Arrays.asList("Engine.ini", "Input.ini"), list(ARENA_ANDROID));
        assertEquals("engine-orig", read(ENGINE));
        assertFalse(ORIGINAL.exists());
        assertEquals("2", service.restoreArenaBreakoutOriginal()[0]);

        // Without a live config directory (game never started) nothing is installed.
        delete(ARENA);
        assertEquals("2", service.installArenaBreakoutReplacement(enc("e"), enc("g"), enc("u"))[0]);
        // A failed install creates neither the live directory nor the staging directory.
        assertFalse(ARENA.exists() || STAGING.exists());
    }

    @Test
    public void failedArenaBreakoutInstallLeavesTheLiveConfig() throws Exception {
        assertTrue(ARENA_ANDROID.mkdirs());
        write(ENGINE, "engine-orig");
        // The backup place is taken by a file, so the live directory cannot be moved there.
        write(ORIGINAL, "not a directory");
        assertEquals("13", service.installArenaBreakoutReplacement(enc("e"), enc("g"), enc("u"))[0]);
        assertEquals(Arrays.asList("Engine.ini"), list(ARENA_ANDROID));
        assertEquals("engine-orig", read(ENGINE));
        assertFalse(STAGING.exists());

        assertTrue(ORIGINAL.delete());
        // A bad second payload fails with "1" before anything moves, so neither the staging nor
        // the backup directory exists afterwards.
        assertEquals("1", service.installArenaBreakoutReplacement(enc("e"), "A", enc("u"))[0]);
        assertEquals("engine-orig", read(ENGINE));
        assertFalse(STAGING.exists() || ORIGINAL.exists());
    }

    private static String enc(String text) {
        return enc(text.getBytes(UTF_8));
    }

    private static String enc(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    private static List<String> list(File directory) {
        // list returns null for a missing directory, so callers use this only on directories they
        // know exist.
        String[] names = directory.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static void delete(File file) {
        // Symlinks are not descended, so deleting a link never empties its target; file.delete
        // then removes the link itself.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
