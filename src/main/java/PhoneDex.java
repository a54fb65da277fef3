/*
 * Runs a phone-catalog browser: tab-separated catalog text is loaded through the store, or taken
 * from the bundled resource and saved, then parsed into devices and shown as pages of rows on one
 * canvas. The screen number sets the page kind: 0 brands, 1 one brand's devices, 3 a device
 * record, 4 about text, 6 the actions menu. show replaces the page state, key and activate move
 * within or between pages, and back rebuilds the parent page with the earlier row selected again.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PhoneDex extends MIDlet implements CommandListener
{
    PDCanvas canvas;
    PDStore store;
    Vector devices;
    Vector rows=new Vector();
    String title="PhoneDex";
    Image logoSmall;
    PDDevice device;
    /**
     * screen sets the page kind; first is the top visible row and selected the highlighted row,
     * both indexes into rows.
     */
    int screen, first, selected;
    Command actions, back;
    /**
     * from holds the page snapshot taken when the actions menu opens; aboutFrom keeps the snapshot
     * that led to about, because opening actions again on the about page overwrites from.
     */
    Object[] from, aboutFrom;

    protected void startApp()
    {
        // Setup runs only on the first start; later resumes just show the canvas again.
        if(canvas==null)
        {
            try{logoSmall=Image.createImage("/logo.png");}catch(Exception e){}
            canvas=new PDCanvas(this);
            store=new PDStore();
            String tsv=store.loadCatalog();
            // With no saved catalog, fall back to the bundled one and save it, so later starts
            // load it from the store.
            if(tsv==null){tsv=resource("/catalog.tsv");store.saveCatalog(tsv);}
            devices=parseCatalog(tsv);
            brands(null);
            actions=new Command(tr("Actions","Aktionen","Acties","Akcje"),Command.SCREEN,1);
            canvas.addCommand(actions);
            back=new Command(tr("Back","Zurück","Terug","Wstecz"),Command.BACK,1);
            // The back command is added only on pointer-capable canvases; key users press 0
            // instead, as handled in key.
            if(canvas.pointerCapable())canvas.addCommand(back);
            canvas.setCommandListener(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }
    protected void pauseApp(){}
    protected void destroyApp(boolean u){}

    public void commandAction(Command c,Displayable d)
    {
        if(c==back)back();
        else if(screen!=6)
        {
            // The snapshot order must match what restore reads back; the rows Vector itself is
            // kept, not rebuilt.
            from=new Object[]{new Integer(screen),title,rows,new Integer(first),new Integer(selected)};
            Vector r=new Vector();
            // Open appears only on list pages that have rows; its sub text names the highlighted
            // row.
            if(screen<3&&rows.size()>0)r.addElement(new PDRow("open",tr("Open","Öffnen","Openen","Otwórz"),((PDRow)rows.elementAt(selected)).title));
            // About is left out while the about page is shown.
            if(screen!=4)r.addElement(new PDRow("about",tr("About","Info","Over","O programie"),""));
            r.addElement(new PDRow("exit",tr("Exit","Beenden","Afsluiten","Wyjdź"),""));
            show(6,title,r,null);
        }
    }

    /**
     * Reverses the snapshot from commandAction and repaints; ensure is not called, so first comes
     * back exactly as saved.
     */
    void restore(Object[] s)
    {
        screen=((Integer)s[0]).intValue();title=(String)s[1];rows=(Vector)s[2];
        first=((Integer)s[3]).intValue();selected=((Integer)s[4]).intValue();
        canvas.repaint();
    }

    String resource(String name)
    {
        try
        {
            // getResourceAsStream gives null for a missing resource, so the read throws, is
            // caught, and null is returned.
            InputStream in=getClass().getResourceAsStream(name);
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            byte[] b=new byte[512];
            // Copies in 512-byte chunks until read returns -1 at end of stream.
            for(int n;(n=in.read(b))>0;)out.write(b,0,n);
            in.close();
            return new String(out.toByteArray(),"UTF-8");
        }
        catch(Exception e){return null;}
    }

    String tr(String en,String de,String nl,String pl)
    {
        // Picks a string by locale prefix, e.g. "de-DE" gives the German one; no locale, or any
        // other prefix, gives English.
        String l=System.getProperty("microedition.locale");
        if(l==null)return en;
        return l.startsWith("de")?de:(l.startsWith("nl")?nl:(l.startsWith("pl")?pl:en));
    }

    void brands(String sel)
    {
        Vector r=new Vector();
        for(int i=0;i<devices.size();i++)
        {
            String b=((PDDevice)devices.elementAt(i)).brand;
            // Each brand is listed once, in order of first appearance.
            if(find(r,b)>=0)continue;
            int n=0;
            // Counting from i is enough because i is this brand's first device; the bundled
            // catalog gives Nokia 10.
            for(int j=i;j<devices.size();j++)if(b.equals(((PDDevice)devices.elementAt(j)).brand))n++;
            r.addElement(new PDRow(b,b,count(n)));
        }
        show(0,"PhoneDex",r,sel);
    }

    String count(int n){return n+" "+tr("devices","Geräte","apparaten","urządzeń");}

    void brand(String b,String sel)
    {
        Vector r=new Vector();
        for(int i=0;i<devices.size();i++)
        {
            PDDevice d=(PDDevice)devices.elementAt(i);
            // The row code is the device id, which activate and back use to find the device again.
            if(b.equals(d.brand))r.addElement(new PDRow(d.id,d.model,d.platform+", "+d.era));
        }
        show(1,b,r,sel);
    }

    void record(PDDevice d)
    {
        device=d;
        StringBuffer s=new StringBuffer();
        field(s,tr("Aliases","Aliasnamen","Aliassen","Aliasy"),d.aliases);
        field(s,tr("Era","Zeitraum","Periode","Okres"),d.era);
        field(s,tr("Platform","Plattform","Platform","Platforma"),d.platform);
        field(s,tr("Form","Bauform","Vormfactor","Obudowa"),d.form);
        field(s,tr("Display","Display","Scherm","Wyświetlacz"),d.display);
        field(s,"Java",d.javaInfo);
        field(s,tr("Notes","Notizen","Notities","Uwagi"),d.notes);
        field(s,"Status",d.status);
        field(s,tr("Source","Quelle","Bron","Źródło"),d.source);
        detail(3,d.brand+" "+d.model,s.toString());
    }

    void detail(int s,String t,String text)
    {
        Vector lines=canvas.wrap(text),r=new Vector();
        // Wrapped lines become rows with empty codes, so activate finds nothing to open on them.
        for(int i=0;i<lines.size();i++)r.addElement(new PDRow("",(String)lines.elementAt(i),""));
        show(s,t,r,null);
    }

    static void field(StringBuffer s,String label,String value)
    {
        if(s.length()>0)s.append('\n');
        s.append(label).append(": ").append(value);
    }

    void show(int s,String t,Vector r,String sel)
    {
        screen=s;title=t;rows=r;first=0;
        // A null or absent sel makes find return -1, so the selection falls to row 0.
        selected=Math.max(0,find(r,sel));
        ensure();
        canvas.repaint();
    }

    static int find(Vector r,String code)
    {
        for(int i=0;i<r.size();i++)if(((PDRow)r.elementAt(i)).code.equals(code))return i;
        return -1;
    }

    void key(int k)
    {
        int a=0;
        try{a=canvas.getGameAction(k);}catch(Exception e){}
        if(k==Canvas.KEY_NUM0){back();return;}
        if(k==Canvas.KEY_NUM5||a==Canvas.FIRE){activate();return;}
        // Up and down move one row; left and right move a page of v rows.
        int v=canvas.visible(),d=a==Canvas.UP?-1:(a==Canvas.DOWN?1:(a==Canvas.LEFT?-v:(a==Canvas.RIGHT?v:0)));
        if(d==0)return;
        // Text pages scroll the window instead of a selection, clamped so the last page stays
        // full; with fewer rows than v, first stays 0.
        if(screen==3||screen==4)first=Math.max(0,Math.min(first+d,rows.size()-v));
        else{selected=Math.max(0,Math.min(selected+d,rows.size()-1));ensure();}
        canvas.repaint();
    }

    void back()
    {
        // From actions or about, restore the saved page; from a record or a device list, rebuild
        // the parent with the device id or brand name selected; on brands nothing happens.
        if(screen==6)restore(from);
        else if(screen==4)restore(aboutFrom);
        else if(screen==3)brand(device.brand,device.id);
        else if(screen==1)brands(title);
    }

    void ensure()
    {
        int v=canvas.visible();
        // Keeps selected within first to first+v-1; e.g. v=5, selected=7, first=0 gives first=3.
        if(selected>=first+v)first=selected-v+1;
        if(selected<first)first=selected;
    }

    void activate()
    {
        // An empty page has no row to activate.
        if(selected>=rows.size())return;
        String code=((PDRow)rows.elementAt(selected)).code;
        if(screen==6)
        {
            // Returns to the saved page and activates its selected row there, as if 5 had been
            // pressed.
            if(code.equals("open")){restore(from);activate();}
            else if(code.equals("about"))
            {
                aboutFrom=from;
                detail(4,tr("About","Info","Over","O programie"),"PhoneDex 0.1.7\n"+count(devices.size())+"\n"
                    +tr("Install ID","Installations-ID","Installatie-ID","ID instalacji")+": "+store.installId());
            }
            else notifyDestroyed();
        }
        else if(screen==0)brand(code,null);
        else if(screen==1)
            for(int i=0;i<devices.size();i++)
            {
                PDDevice d=(PDDevice)devices.elementAt(i);
                // The first device whose id equals the row code is opened.
                if(d.id.equals(code)){record(d);return;}
            }
    }

    static String[] split(String s,char c)
    {
        Vector v=new Vector();
        int at=0,next;
        // Empty pieces are kept, including a trailing one: "a,,b," gives four.
        while((next=s.indexOf(c,at))>=0){v.addElement(s.substring(at,next));at=next+1;}
        v.addElement(s.substring(at));
        String[] out=new String[v.size()];
        v.copyInto(out);
        return out;
    }

    static Vector parseCatalog(String tsv)
    {
        Vector out=new Vector();
        String[] lines=split(tsv,'\n');
        for(int i=0;i<lines.length;i++)
        {
            if(lines[i].length()==0)continue;
            String[] f=split(lines[i],'\t');
            // A line without exactly 12 fields rejects the whole catalog, not just that line.
            if(f.length!=12)return null;
            out.addElement(new PDDevice(f[0],f[1],f[2],f[3],f[4],f[5],f[6],f[7],f[8],f[9],f[10],f[11]));
        }
        // Text with no data lines also gives null, not an empty list.
        return out.size()==0?null:out;
    }
}
