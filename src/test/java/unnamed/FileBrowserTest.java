package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The file manager on the emulator's file system (file:///e/ is user.home's
 * .microemulator/filesystem/e), opened from the main menu and driven by its keys and menu codes
 * (AppContext.runMenuCommand(-121, code), as the menu sends them).
 */
public class FileBrowserTest {
    private AppContext app;
    private File e;

    @Before
    public void start() {
        this.app = Emulator.start();
        this.e = new File(System.getProperty("user.home"), ".microemulator/filesystem/e");
    }

    @After
    public void leave() {
        for (int i = this.app.viewStack.size() - 1; i >= 0; i--) {
            Window w = (Window) this.app.viewStack.elementAt(i);
            if (w != this.app.mainView) w.close();
        }
    }

    private File file(String path, int size) throws IOException {
        File f = new File(this.e, path);
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 7 + 3);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) Thread.sleep(20);
        assertTrue(done.call());
    }

    /** Waits until the shown window has a listing (form "ext:fls", built) other than before. */
    private Form listing(final Form before) throws Exception {
        waitFor(() -> {
            Form f = this.app.activeWindow().currentForm();
            return f != before && "ext:fls".equals(f.formId) && f.status == 2;
        });
        return this.app.activeWindow().currentForm();
    }

    /** Opens the file manager (main menu 3) at path. */
    private FileBrowser open(String path) throws Exception {
        FileBrowser.rootPath = path;
        this.app.runCommand((byte) 3);
        listing(null);
        return (FileBrowser) this.app.activeWindow().content;
    }

    /** Focuses the row named name. */
    private void select(String name) {
        Form f = this.app.activeWindow().currentForm();
        for (int i = 0; i < f.rows.size(); i++) {
            if (((Object[]) f.rows.elementAt(i))[0].equals(name)) {
                f.activate(true, i);
                return;
            }
        }
        fail(name);
    }

    /** FIRE on the row named name, and the listing that follows. */
    private Form enter(String name) throws Exception {
        Form before = this.app.activeWindow().currentForm();
        select(name);
        Emulator.key(-5);
        return listing(before);
    }

    private void menu(int code) {
        this.app.runMenuCommand((byte) -121, (byte) code, null);
    }

    /**
     * A folder lists the parent row first (flags 3), then its folders, then its files; FIRE on the
     * parent row goes up; the root lists e; Up there leaves the page.
     */
    @Test
    public void listsFoldersBeforeFilesUnderTheParentRow() throws Exception {
        file("list/b.txt", 1);
        new File(this.e, "list/zdir").mkdirs();
        file("list/a.txt", 1);
        new File(this.e, "list/adir").mkdirs();
        open("/e/list/");
        Form f = this.app.activeWindow().currentForm();
        byte[] kinds = new byte[f.rows.size()];
        String[] names = new String[f.rows.size()];
        for (int i = 0; i < kinds.length; i++) {
            Object[] row = (Object[]) f.rows.elementAt(i);
            names[i] = (String) row[0];
            kinds[i] = ((byte[]) row[2])[0];
        }
        assertArrayEquals(new byte[]{1, 1, 1, 0, 0}, kinds);
        assertEquals("...", names[0]);
        assertEquals(3, ((byte[]) ((Object[]) f.rows.elementAt(0))[2])[1]);
        Arrays.sort(names, 1, 3);
        Arrays.sort(names, 3, 5);
        assertArrayEquals(new String[]{"...", "adir", "zdir", "a.txt", "b.txt"}, names);
        f = enter("...");
        f = enter("...");
        select("e");
        Emulator.key(-7);
        assertSame(this.app.mainView, this.app.activeWindow());
        assertEquals("/", FileBrowser.rootPath);
    }

    /** The address "ext:fls" (typed or a link) opens the file manager, as main menu 3 does. */
    @Test
    public void extFlsAddressOpensTheFileManager() throws Exception {
        this.app.openUrl("ext:fls");
        listing(null);
        assertTrue(this.app.activeWindow().content instanceof FileBrowser);
    }

    /**
     * Copy a file, paste it into another folder: the same bytes there. Pasted into its own folder
     * the file keeps its bytes (opening the output on it would empty it).
     */
    @Test
    public void copiesAndPastes() throws Exception {
        File source = file("cp/src/f.bin", 3000);
        byte[] bytes = Files.readAllBytes(source.toPath());
        new File(this.e, "cp/dst").mkdirs();
        open("/e/cp/src/");
        select("f.bin");
        menu(0x17);
        enter("...");
        Form before = enter("dst");
        menu(0x03);
        listing(before);
        assertArrayEquals(bytes, Files.readAllBytes(new File(this.e, "cp/dst/f.bin").toPath()));
        enter("...");
        before = enter("src");
        menu(0x03);
        listing(before);
        assertArrayEquals(bytes, Files.readAllBytes(source.toPath()));
    }

    /** Rename: the form's name field, then its left soft key. */
    @Test
    public void renames() throws Exception {
        file("rn/old.txt", 10);
        open("/e/rn/");
        select("old.txt");
        menu(0x18);
        Form form = this.app.activeWindow().currentForm();
        assertEquals("ext:fls-rename", form.formId);
        for (int i = 0; i < form.store.size(); i++) {
            Object[] c = (Object[]) form.store.elementAt(i);
            if ("n".equals(c[0])) c[1] = "new.txt".toCharArray();
        }
        Emulator.key(-6);
        listing(form);
        assertTrue(new File(this.e, "rn/new.txt").exists());
        assertFalse(new File(this.e, "rn/old.txt").exists());
    }

    /** The Clear key asks first (the page stays) and deletes on Yes. */
    @Test
    public void deletesAfterTheQuestion() throws Exception {
        File gone = file("del/gone.txt", 10);
        open("/e/del/");
        select("gone.txt");
        Form before = this.app.activeWindow().currentForm();
        Emulator.key(-8);
        assertNotNull(this.app.activeWindow().question);
        assertTrue(this.app.activeWindow().content instanceof FileBrowser);
        assertTrue(gone.exists());
        Emulator.key(-6);
        listing(before);
        assertFalse(gone.exists());
    }

    /** Apply Theme (0x4D) on a theme file: its colour is in the palette, its image in the theme. */
    @Test
    public void appliesATheme() throws Exception {
        File pic = file("th/pic.png", 40);
        FileOutputStream out = new FileOutputStream(new File(this.e, "th/blue.txt"));
        out.write("# blue\ncolor.2=102030\nimage.0=pic.png\n".getBytes("UTF-8"));
        out.close();
        int old = Resources.colors[2];
        open("/e/th/");
        select("blue.txt");
        menu(0x4D);
        assertEquals(0x102030, Resources.colors[2]);
        Resources.colors[2] = old;
        Object[] image = (Object[]) cn.uc.application.app.WebClient.instance.getTheme().images.elementAt(0);
        assertArrayEquals(Files.readAllBytes(pic.toPath()), (byte[]) image[2]);
    }

    private static String value(Form page) {
        String[][] fields = page.submitter.getFields();
        return FormUtil.getValue(fields[0], fields[1], "f");
    }

    /**
     * The file picker of a page's file input (accept "jpg,png", at most 100 bytes): a file too
     * large, one of another type and one with no extension are refused and the picker stays; a
     * fitting one fills the input and the picker leaves. Opened again, its menu's Clear (item 2)
     * empties the input.
     */
    @Test
    public void pickerChecksSizeAndType() throws Exception {
        file("pick/big.jpg", 200);
        file("pick/a.txt", 10);
        file("pick/noext", 10);
        file("pick/ok.png", 50);
        Form page = Form.create();
        page.beginForm();
        page.beginBody();
        page.addFileInput(0, "f", null, null, null, "jpg,png", 100, AppContext.font, 0, 0);
        page.endForm();
        this.app.mainView.setForm(page);
        page.activate(true, 0);
        PathPicker.lastRoot = "/e/pick/";
        Emulator.key(-5);
        listing(null);
        Window picker = this.app.activeWindow();
        String[] refused = {"big.jpg", "a.txt", "noext"};
        for (int i = 0; i < refused.length; i++) {
            select(refused[i]);
            Emulator.key(-5);
            assertSame(refused[i], picker, this.app.activeWindow());
            assertEquals(refused[i], "", value(page));
        }
        select("ok.png");
        Emulator.key(-5);
        assertSame(this.app.mainView, this.app.activeWindow());
        assertEquals("/e/pick/ok.png", value(page));
        Emulator.key(-5);
        listing(null);
        Emulator.key(-6);
        Emulator.key('2');
        assertEquals("", value(page));
    }
}
