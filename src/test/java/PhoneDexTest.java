/*
 * Drives the MIDlet through a headless emulator with an in-memory record store, checking
 * navigation, paging, pointer input, locale choice, catalog storage and parsing. Each test gets a
 * fresh instance from the field initializer, sends keys through key or game and menu choices
 * through actions or commandAction, and then reads the page fields directly. Expected values
 * follow the bundled catalog: three brands, Nokia first with ten devices, Sony Ericsson second,
 * Motorola third, fifteen devices in all.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

public class PhoneDexTest
{
    /**
     * JUnit creates one instance per test, so each test starts the emulator again.
     */
    PhoneDex app=start();

    static PhoneDex start()
    {
        // With memory storage, records live only in the emulator's record store manager; the
        // restart test hands that manager to the new instance to keep them.
        Headless.main(new String[]{"--rms","memory","--appclassloader","system","PhoneDex"});
        return (PhoneDex)MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Converts a game action to this canvas's key code, so key handles it like a real key press.
     */
    void game(int action){app.key(app.canvas.getKeyCode(action));}

    String row(int i){return ((PDRow)app.rows.elementAt(i)).title;}

    @Test
    public void startShowsBrandsAndStoresCatalog()
    {
        assertEquals(0,app.screen);
        assertEquals("PhoneDex",app.title);
        assertNotNull(app.logoSmall);
        assertEquals(3,app.rows.size());
        assertEquals("Nokia",row(0));
        assertEquals("10 devices",((PDRow)app.rows.elementAt(0)).sub);
        assertEquals("Motorola",row(2));
        // startApp saved the bundled catalog on first start, so the store returns the same text.
        assertEquals(app.resource("/catalog.tsv"),app.store.loadCatalog());
    }

    @Test
    public void openBrandThenDeviceAndBack()
    {
        // Two downs select Motorola, the third brand.
        game(Canvas.DOWN);
        game(Canvas.DOWN);
        app.key(Canvas.KEY_NUM5);
        assertEquals(1,app.screen);
        assertEquals("Motorola",app.title);
        assertEquals("RAZR V3",row(0));
        assertEquals("Motorola P2K, 2004",((PDRow)app.rows.elementAt(0)).sub);
        game(Canvas.DOWN);
        game(Canvas.FIRE);
        assertEquals(3,app.screen);
        assertEquals("Motorola ROKR E1",app.title);
        // An empty alias field still produces its label line.
        assertEquals("Aliases: ",row(0));
        assertEquals("Era: 2005",row(1));
        app.key(Canvas.KEY_NUM0);
        assertEquals(1,app.screen);
        // Back selects the viewed device again, ROKR E1 at index 1, and the next back selects
        // Motorola at index 2.
        assertEquals(1,app.selected);
        app.key(Canvas.KEY_NUM0);
        assertEquals(0,app.screen);
        assertEquals(2,app.selected);
        // Back on the brands page changes nothing.
        app.key(Canvas.KEY_NUM0);
        assertEquals(0,app.screen);
    }

    @Test
    public void pagingAndScrollingKeepSelectionVisible()
    {
        app.key(Canvas.KEY_NUM5);
        int v=app.canvas.visible();
        // Up on row 0 is clamped.
        game(Canvas.UP);
        assertEquals(0,app.selected);
        game(Canvas.RIGHT);
        assertEquals(v,app.selected);
        // Paging right by v moves selected just past the window, so ensure scrolls first to 1.
        assertEquals(1,app.first);
        for(int i=0;i<5;i++)game(Canvas.RIGHT);
        // Further pages clamp at index 9, the last of Nokia's ten rows, with first at 10-v.
        assertEquals(9,app.selected);
        assertEquals(10-v,app.first);
        game(Canvas.LEFT);
        assertEquals(9-v,app.selected);
        // After paging left, only visibility of the selection is checked.
        assertTrue(app.first<=app.selected&&app.selected<app.first+v);
        app.key(Canvas.KEY_NUM5);
        assertEquals(3,app.screen);
        // On a text page, first itself scrolls, between 0 and the row count minus the visible
        // rows.
        int max=app.rows.size()-app.canvas.visible();
        game(Canvas.UP);
        assertEquals(0,app.first);
        game(Canvas.DOWN);
        assertEquals(1,app.first);
        for(int i=0;i<5;i++)game(Canvas.RIGHT);
        assertEquals(max,app.first);
    }

    @Test
    public void tapOpensRowAndDragScrolls()
    {
        PDCanvas c=app.canvas;
        app.key(Canvas.KEY_NUM5);
        // y is the middle of the second row below the content top.
        int y=c.contentY+c.rowH+c.rowH/2;
        assertEquals(0,app.selected);
        c.pointerPressed(10,y);
        // A press and release at the same point taps row 1, which opens its device.
        c.pointerReleased(10,y);
        assertEquals(3,app.screen);
        assertEquals("Nokia 7650",app.title);
        app.key(Canvas.KEY_NUM0);
        assertEquals(1,app.screen);
        assertEquals(1,app.selected);
        assertEquals(0,app.first);
        c.pointerPressed(10,y+c.rowH);
        // Dragging up two row heights scrolls by two rows without opening anything.
        c.pointerDragged(10,y-c.rowH);
        c.pointerReleased(10,y-c.rowH);
        assertEquals(1,app.screen);
        assertEquals(2,app.first);
    }

    @Test
    public void trFollowsLocale()
    {
        try
        {
            System.setProperty("microedition.locale","de-DE");
            assertEquals("b",app.tr("a","b","c","d"));
            System.setProperty("microedition.locale","nl");
            assertEquals("c",app.tr("a","b","c","d"));
            System.setProperty("microedition.locale","pl-PL");
            assertEquals("d",app.tr("a","b","c","d"));
            System.setProperty("microedition.locale","fr-FR");
            assertEquals("a",app.tr("a","b","c","d"));
        }
        finally{System.clearProperty("microedition.locale");}
        assertEquals("a",app.tr("a","b","c","d"));
    }

    @Test
    public void saveCatalogSwitchesBanksAndKeepsOldOnBadText()
    {
        PDStore s=app.store;
        String big=app.resource("/catalog.tsv");
        // A one-line catalog with exactly 12 fields, which parseCatalog accepts.
        String small="x\tB\tM\t\t\t\t\t\t\t\t\t\n";
        assertTrue(big.length()>1400);
        // startApp's save left bank A current, so each accepted save switches META to the other
        // bank.
        assertEquals("A",PDStore.read(PDStore.META));
        assertTrue(s.saveCatalog(small));
        assertEquals("B",PDStore.read(PDStore.META));
        assertEquals(small,s.loadCatalog());
        assertTrue(s.saveCatalog(big));
        assertEquals("A",PDStore.read(PDStore.META));
        assertEquals(big,s.loadCatalog());
        // Text that fails parsing is refused, so the current bank and its catalog stay as they
        // were.
        assertFalse(s.saveCatalog("only\tthree\tfields\n"));
        assertEquals("A",PDStore.read(PDStore.META));
        assertEquals(big,s.loadCatalog());
    }

    @Test
    public void parseCatalogAndWrapEdgeCases()
    {
        assertNull(PhoneDex.parseCatalog(""));
        assertNull(PhoneDex.parseCatalog("\n\n"));
        // One bad line rejects the whole catalog.
        assertNull(PhoneDex.parseCatalog("a\tb\tc\t\t\t\t\t\t\t\t\t\nshort\tline\n"));
        // Blank lines before and after are skipped; empty fields stay as empty strings.
        Vector d=PhoneDex.parseCatalog("\na\tb\tc\t\t\t\t\t\t\t\t\tsrc\n\n");
        assertEquals(1,d.size());
        assertEquals("",((PDDevice)d.elementAt(0)).aliases);
        assertEquals("src",((PDDevice)d.elementAt(0)).source);
        // The trailing empty piece counts: a, empty, b, empty.
        assertEquals(4,PhoneDex.split("a,,b,",',').length);
        // CRLF ends a line, the blank line stays as an empty row, and the unbroken run of M is
        // split over several lines.
        Vector w=app.canvas.wrap("one\r\n\r\nMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
        assertEquals("one",w.elementAt(0));
        assertEquals("",w.elementAt(1));
        assertTrue(w.size()>3);
        int max=app.canvas.getWidth()-app.canvas.pad*2-4;
        // Each wrapped line fits the canvas width minus both paddings and 4 more pixels.
        for(int i=2;i<w.size();i++)assertTrue(app.canvas.plain.stringWidth((String)w.elementAt(i))<=max);
    }

    /**
     * Fires the actions command as the device would.
     */
    void actions(){app.commandAction(app.actions,app.canvas);}

    @Test
    public void actionsOpenDoesWhatFiveDid()
    {
        game(Canvas.DOWN);
        actions();
        assertEquals(6,app.screen);
        // On the brands page the first action is open, and its sub text names the highlighted
        // brand.
        assertEquals("Sony Ericsson",((PDRow)app.rows.elementAt(0)).sub);
        game(Canvas.FIRE);
        assertEquals(1,app.screen);
        game(Canvas.RIGHT);
        actions();
        // Key 5 activates open, the first action, which returns to the device list and opens the
        // device selected there.
        app.key(Canvas.KEY_NUM5);
        assertEquals(3,app.screen);
        assertEquals("Sony Ericsson K800i",app.title);
    }

    @Test
    public void backFromActionsReturnsToSamePlace()
    {
        app.key(Canvas.KEY_NUM5);
        for(int i=0;i<4;i++)game(Canvas.DOWN);
        Vector rows=app.rows;
        int first=app.first;
        actions();
        game(Canvas.DOWN);
        app.key(Canvas.KEY_NUM0);
        assertEquals(1,app.screen);
        // restore puts back the same rows Vector, not a rebuilt one.
        assertSame(rows,app.rows);
        assertEquals(4,app.selected);
        assertEquals(first,app.first);
        actions();
        // The back command behaves like key 0 on the actions page.
        app.commandAction(app.back,app.canvas);
        assertEquals(1,app.screen);
        assertEquals(4,app.selected);
        app.commandAction(app.back,app.canvas);
        assertEquals(0,app.screen);
    }

    String about()
    {
        actions();
        // About is the second action on the brands page, after open.
        game(Canvas.DOWN);
        game(Canvas.FIRE);
        assertEquals(4,app.screen);
        StringBuffer b=new StringBuffer();
        for(int i=0;i<app.rows.size();i++)b.append(row(i)).append('\n');
        // Backing out of actions opened on the about page returns to about, and a second back
        // reaches brands through aboutFrom.
        actions();
        app.key(Canvas.KEY_NUM0);
        assertEquals(4,app.screen);
        app.key(Canvas.KEY_NUM0);
        assertEquals(0,app.screen);
        return b.toString();
    }

    @Test
    public void aboutShowsSameInstallIdAfterRestart()
    {
        String shown=about();
        String id=PDStore.read(PDStore.INSTALL);
        assertEquals(24,id.length());
        assertTrue(shown.startsWith("PhoneDex 0.1.7\n15 devices\n"));
        // Newlines are removed because wrapping may split the install id line.
        assertTrue(shown.replace("\n","").contains("Install ID:"+id));
        RecordStoreManager rms=MIDletBridge.getRecordStoreManager();
        app=start();
        ((Common)MIDletBridge.getMicroEmulator()).setRecordStoreManager(rms);
        assertEquals(shown,about());
    }

    @Test
    public void exitEndsTheMidlet()
    {
        actions();
        // Paging right clamps to the last of the three actions, exit.
        game(Canvas.RIGHT);
        assertEquals("exit",((PDRow)app.rows.elementAt(app.selected)).code);
        game(Canvas.FIRE);
        // Exit calls notifyDestroyed, so the emulator stops reporting this instance as current.
        assertNotSame(app,MIDletBridge.getCurrentMIDlet());
    }
}
