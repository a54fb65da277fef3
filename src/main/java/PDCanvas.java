/*
 * Draws the app screen and turns touches into selection, scrolling and activation. The screen has
 * a header with logo, title and version, a section banner, and a content area listing app.rows,
 * then a footer hint. List screens show rows as two-line cards. Screens 3–5 show rows as single
 * text lines. layout() sets every size and font from the canvas size, and paint, visible, wrap and
 * pointerPressed call it before using those values. All reading and writing goes through the
 * shared app.rows, app.first, app.selected and app.screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class PDCanvas extends Canvas
{
    PhoneDex app;
    Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int rowH = 28;
    int headerH = 23;
    int sectionH = 15;
    int footerH = 12;
    int contentY = 43;
    int pad = 3;
    /**
     * -1 ensures the first layout() call always computes sizes.
     */
    int layoutW = -1, layoutH = -1;
    /**
     * Row armed by a press for activation on release; -1 means none.
     */
    int pressedRow = -1;
    /**
     * Drag origin: touch y and app.first at press time, so scrolling is measured from the press,
     * not from the last move.
     */
    int pressY, pressFirst;
    boolean roomy, dragged;
    PDCanvas(PhoneDex a){app=a;setFullScreenMode(false);}
    protected void keyPressed(int k){app.key(k);}

    void layout(int w,int h)
    {
        // Sizes depend only on width and height, so layout() recomputes them only when the canvas
        // size changes.
        if(w==layoutW&&h==layoutH)return;
        layoutW=w;layoutH=h;
        // Screens at least 300 px wide get medium fonts, wider padding and taller rows.
        roomy=w>=300;
        bold=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,roomy?Font.SIZE_MEDIUM:Font.SIZE_SMALL);
        plain=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,roomy?Font.SIZE_MEDIUM:Font.SIZE_SMALL);
        pad=roomy?8:3;
        headerH=Math.max(23,bold.getHeight()+(roomy?14:8));
        sectionH=Math.max(15,plain.getHeight()+(roomy?10:4));
        footerH=Math.max(12,plain.getHeight()+(roomy?8:3));
        contentY=headerH+sectionH+(roomy?8:5);
        // A card holds a bold title over a plain subtitle plus spacing. With 12 px fonts on a
        // narrow screen, rowH = 12+12+5 = 29.
        rowH=bold.getHeight()+plain.getHeight()+(roomy?16:5);
        if(roomy&&rowH<44)rowH=44;
    }

    protected void paint(Graphics g)
    {
        int w=getWidth(),h=getHeight();
        layout(w,h);
        // Screens 3, 4 and 5 render rows as plain text lines instead of cards.
        boolean detail=app.screen==3||app.screen==4||app.screen==5;
        g.setColor(0x080510);
        g.fillRect(0,0,w,h);
        g.setColor(0x6a0759);
        g.fillRect(0,0,w,headerH);
        g.setColor(0xff3cc7);
        g.fillRect(0,headerH-2,w,2);
        // 17 px is reserved for the 14 px tall logo when one is loaded.
        int logoW=app.logoSmall==null?0:17;
        int titleW=logoW+bold.stringWidth(app.title);
        int verW=plain.stringWidth("0.1.7");
        int titleX=(w-titleW)/2;
        int verX=w-pad-verW-3;
        // A centred title that would run into the version text is shifted left, but not past pad.
        // With w=176, pad=3, verW=30 and titleW=150: verX=140, and titleX goes from 13 to
        // max(3,-10)=3.
        if(titleX+titleW>verX)titleX=Math.max(pad,verX-titleW);
        int titleY=(headerH-bold.getHeight())/2;
        if(app.logoSmall!=null)g.drawImage(app.logoSmall,titleX,(headerH-14)/2,Graphics.LEFT|Graphics.TOP);
        g.setFont(bold);
        g.setColor(0xffffff);
        // The title is clipped to the space before the version; max(1,…) keeps the width positive.
        g.drawString(clip(app.title,Math.max(1,verX-titleX-logoW),bold),titleX+logoW,titleY,Graphics.LEFT|Graphics.TOP);
        g.setFont(plain);
        g.setColor(0x9b8aa7);
        g.drawString("0.1.7",w-pad,(headerH-plain.getHeight())/2,Graphics.RIGHT|Graphics.TOP);

        int sy=headerH+2;
        g.setColor(0x161020);
        g.fillRect(pad,sy,w-pad*2,sectionH);
        g.setColor(0x4a335e);
        g.drawRect(pad,sy,w-pad*2-1,sectionH-1);
        g.setColor(0xff8be2);
        g.setFont(plain);
        String section=app.screen==6
            ?app.tr("CONTEXT ACTIONS","KONTEXTAKTIONEN","CONTEXTACTIES","AKCJE KONTEKSTOWE")
            :(detail
                ?app.tr("DEVICE RECORD","GERÄTEEINTRAG","APPARAATGEGEVENS","REKORD URZĄDZENIA")
                :app.tr("OFFLINE INDEX","OFFLINE-INDEX","OFFLINE-INDEX","INDEKS OFFLINE"));
        g.drawString(clip(section,w-pad*4,plain),pad*2,sy+(sectionH-plain.getHeight())/2,Graphics.LEFT|Graphics.TOP);

        int y=contentY;
        int detailH=plain.getHeight()+(roomy?4:1);
        // Rows that fit between contentY and the footer, at least 1. With h=220, contentY=43,
        // footerH=12 and rowH=28: 163/28 = 5.
        int visibleMax=Math.max(1,(h-y-footerH-2)/(detail?detailH:rowH));
        int end=Math.min(app.rows.size(),app.first+visibleMax);
        if(detail)
        {
            g.setFont(plain);
            g.setColor(0xe9def2);
            for(int i=app.first;i<end;i++)
            {
                // Detail lines are drawn unclipped.
                g.drawString(((PDRow)app.rows.elementAt(i)).title,pad+2,y,Graphics.LEFT|Graphics.TOP);
                y+=detailH;
            }
        }
        else
        {
            for(int i=app.first;i<end;i++)
            {
                PDRow r=(PDRow)app.rows.elementAt(i);
                boolean selected=i==app.selected;
                g.setColor(selected?0x2e1740:0x130d1d);
                // The card is drawn shorter than rowH to leave a gap between cards. drawRect
                // covers one pixel more than its size, hence the extra -1.
                g.fillRect(pad,y,w-pad*2,rowH-(roomy?4:2));
                g.setColor(selected?0xff3cc7:0x392949);
                g.drawRect(pad,y,w-pad*2-1,rowH-(roomy?5:3));
                int tx=pad*2;
                int ty=y+(roomy?6:2);
                g.setFont(bold);
                g.setColor(selected?0x55e7ff:0xeee6f3);
                g.drawString(clip(r.title,w-tx-pad*2,bold),tx,ty,Graphics.LEFT|Graphics.TOP);
                g.setFont(plain);
                g.setColor(selected?0xffb7e9:0x9b8aa7);
                // The subtitle sits one bold line height (plus spacing) below the title.
                g.drawString(clip(r.sub,w-tx-pad*2,plain),tx,ty+bold.getHeight()+(roomy?4:1),Graphics.LEFT|Graphics.TOP);
                y+=rowH;
            }
        }
        int footerY=h-footerH;
        g.setColor(0x392949);
        g.fillRect(0,footerY,w,1);
        g.setColor(0xaa97b5);
        g.setFont(plain);
        String footer=detail
            ?app.tr("ACTIONS  UP/DOWN  [0] BACK","AKTIONEN  HOCH/RUNTER  [0] ZURÜCK","ACTIES  OMHOOG/OMLAAG  [0] TERUG","AKCJE  GÓRA/DÓŁ  [0] WSTECZ")
            :app.tr("ACTIONS  [5] OPEN  [0] BACK","AKTIONEN  [5] ÖFFNEN  [0] ZURÜCK","ACTIES  [5] OPENEN  [0] TERUG","AKCJE  [5] OTWÓRZ  [0] WSTECZ");
        g.drawString(clip(footer,w-pad*2,plain),pad,footerY+(footerH-plain.getHeight())/2,Graphics.LEFT|Graphics.TOP);
    }

    /**
     * Uses the same row-count formula as paint. pointerDragged uses it to keep the last page full.
     */
    int visible()
    {
        layout(getWidth(),getHeight());
        boolean detail=app.screen==3||app.screen==4||app.screen==5;
        int itemH=detail?plain.getHeight()+(roomy?4:1):rowH;
        return Math.max(1,(getHeight()-contentY-footerH-2)/itemH);
    }

    /**
     * Splits text into lines that fit the screen width. \r is dropped, each \n starts a new line,
     * and empty lines are kept as "". Words are packed greedily, and a word wider than a line is
     * cut at the character level. The width falls back to 118 px before the canvas has a size.
     */
    Vector wrap(String s)
    {
        layout(getWidth(),getHeight());
        Vector out=new Vector();
        String[] lines=PhoneDex.split(replace(s,"\r",""),'\n');
        int max=getWidth()>0?getWidth()-pad*2-4:118;
        for(int i=0;i<lines.length;i++)
        {
            if(lines[i].length()==0){out.addElement("");continue;}
            String[] words=PhoneDex.split(lines[i],' ');
            StringBuffer cur=new StringBuffer();
            for(int j=0;j<words.length;j++)
            {
                String next=cur.length()==0?words[j]:cur+" "+words[j];
                // The cur.length()>0 test stops an overlong first word from emitting an empty
                // line.
                if(plain.stringWidth(next)>max&&cur.length()>0)
                {
                    out.addElement(cur.toString());
                    cur=new StringBuffer(words[j]);
                }
                else cur=new StringBuffer(next);
                // break words that are wider than a whole line
                while(plain.stringWidth(cur.toString())>max&&cur.length()>1)
                {
                    int cut=cur.length();
                    while(cut>1&&plain.stringWidth(cur.toString().substring(0,cut))>max)cut--;
                    out.addElement(cur.toString().substring(0,cut));
                    cur=new StringBuffer(cur.toString().substring(cut));
                }
            }
            out.addElement(cur.toString());
        }
        return out;
    }

    boolean pointerCapable()
    {
        // Any failure, even a Throwable, counts as no pointer support.
        try{return hasPointerEvents();}catch(Throwable e){return false;}
    }

    protected void pointerPressed(int x,int y)
    {
        layout(getWidth(),getHeight());
        pressedRow=-1;pressY=y;pressFirst=app.first;dragged=false;
        // Detail screens have no selectable rows; a press there only records the drag origin.
        if(app.screen==3||app.screen==4||app.screen==5)return;
        if(y<contentY||y>=getHeight()-footerH)return;
        // Maps y to a row index using the list rowH.
        int row=app.first+(y-contentY)/rowH;
        // Selection happens on press; activation waits for release.
        if(row>=0&&row<app.rows.size()){pressedRow=row;app.selected=row;app.ensure();repaint();}
    }

    protected void pointerDragged(int x,int y)
    {
        boolean detail=app.screen==3||app.screen==4||app.screen==5;
        int step=detail?plain.getHeight()+(roomy?4:1):rowH;
        int delta=pressY-y;
        // Movement beyond half a step turns the press into a drag. With rowH=28, that is more than
        // 14 px.
        if(delta>step/2||delta<-step/2)dragged=true;
        if(!dragged)return;
        // Moving the finger up (positive delta) scrolls forward. A delta of 60 px with a step of
        // 28 moves first by 2.
        int next=pressFirst+delta/Math.max(1,step);
        int max=Math.max(0,app.rows.size()-visible());
        if(next<0)next=0;
        if(next>max)next=max;
        app.first=next;
        // A drag cancels the pending tap.
        pressedRow=-1;
        repaint();
    }

    protected void pointerReleased(int x,int y)
    {
        if(dragged||pressedRow<0){dragged=false;pressedRow=-1;return;}
        int row=app.first+(y-contentY)/rowH;
        int pressed=pressedRow;
        pressedRow=-1;
        // Activates only when released on the same row that was pressed and that row is still
        // selected.
        if(row==pressed&&pressed==app.selected)app.activate();
    }

    /**
     * Replaces each occurrence of a, scanning left to right and resuming after each match.
     */
    static String replace(String s,String a,String b)
    {
        int at=0,next;
        StringBuffer out=new StringBuffer();
        while((next=s.indexOf(a,at))>=0){out.append(s.substring(at,next));out.append(b);at=next+a.length();}
        out.append(s.substring(at));
        return out.toString();
    }
    /**
     * Returns s if it fits. Otherwise it drops trailing characters until the prefix plus "..."
     * fits, and can end up as just "...".
     */
    static String clip(String s,int w,Font f){if(f.stringWidth(s)<=w)return s;int n=s.length();while(n>0&&f.stringWidth(s.substring(0,n)+"...")>w)n--;return s.substring(0,n)+"...";}
}
