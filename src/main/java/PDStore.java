/*
 * Keeps an install id and a catalog text in MIDP record stores. The catalog lives in one of two
 * banks. PDMeta's first letter, A or B, names the active bank. saveCatalog writes the whole text
 * into the other bank, then switches PDMeta to it; loadCatalog joins the active bank's records
 * back into one string. read and write hold one UTF-8 value in record 1.
 */
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

class PDStore
{
    static final String INSTALL="PDInstall";
    static final String META="PDMeta";
    static final String BANK_A="PDCatalogA";
    static final String BANK_B="PDCatalogB";

    String installId()
    {
        String old=read(INSTALL);
        // An existing id of at least 16 characters is reused. Otherwise 24 hex characters are
        // generated from a clock-seeded Random and stored.
        if(old!=null&&old.length()>=16)return old;
        Random r=new Random(System.currentTimeMillis());
        String hex="0123456789abcdef",out="";
        for(int i=0;i<24;i++)out+=hex.charAt(r.nextInt(16));
        write(INSTALL,out);
        return out;
    }

    String loadCatalog()
    {
        String meta=read(META);
        if(meta==null)return null;
        // A PDMeta value starting with anything other than A or B yields no catalog.
        String name=meta.startsWith("A")?BANK_A:(meta.startsWith("B")?BANK_B:"");
        if(name.length()==0)return null;
        RecordStore rs=null;
        try
        {
            rs=RecordStore.openRecordStore(name,false);
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            int next=rs.getNextRecordID();
            // saveCatalog rebuilds each bank from scratch, so record ids run from 1 in write
            // order. Any missing id throws, and the load then returns null.
            for(int id=1;id<next;id++)
            {
                byte[] chunk=rs.getRecord(id);
                out.write(chunk,0,chunk.length);
            }
            return new String(out.toByteArray(),"UTF-8");
        }
        catch(Exception e){return null;}
        finally{if(rs!=null)try{rs.closeRecordStore();}catch(Exception e){}}
    }

    boolean saveCatalog(String tsv)
    {
        // The text is checked with parseCatalog before any storage is touched.
        if(PhoneDex.parseCatalog(tsv)==null)return false;
        String old=read(META);
        // write into the inactive bank so the current catalog survives a failed save
        String target=(old!=null&&old.startsWith("A"))?BANK_B:BANK_A;
        // Deleting the bank first restarts record ids at 1; the error thrown when no bank exists
        // yet is ignored.
        try{RecordStore.deleteRecordStore(target);}catch(Exception e){}
        RecordStore rs=null;
        try
        {
            rs=RecordStore.openRecordStore(target,true);
            byte[] all=tsv.getBytes("UTF-8");
            // The text is stored in records of at most 700 bytes; for example, 1500 bytes become
            // 700, 700 and 100. Splitting inside a UTF-8 character is harmless because loading
            // joins the bytes before decoding.
            for(int at=0;at<all.length;at+=700)rs.addRecord(all,at,Math.min(700,all.length-at));
            rs.closeRecordStore();
            rs=null;
            // PDMeta switches only after the bank is complete. If that write fails, the new bank
            // is removed and the old one stays active.
            if(write(META,BANK_A.equals(target)?"A":"B"))return true;
            try{RecordStore.deleteRecordStore(target);}catch(Exception e){}
            return false;
        }
        catch(Exception e)
        {
            if(rs!=null)try{rs.closeRecordStore();}catch(Exception ex){}
            try{RecordStore.deleteRecordStore(target);}catch(Exception ex){}
            return false;
        }
    }

    static boolean write(String name,String value)
    {
        RecordStore rs=null;
        try
        {
            rs=RecordStore.openRecordStore(name,true);
            byte[] b=value.getBytes("UTF-8");
            // The first write adds record 1; later writes overwrite it.
            if(rs.getNumRecords()==0)rs.addRecord(b,0,b.length);
            else rs.setRecord(1,b,0,b.length);
            return true;
        }
        catch(Exception e){return false;}
        finally{if(rs!=null)try{rs.closeRecordStore();}catch(Exception e){}}
    }

    static String read(String name)
    {
        RecordStore rs=null;
        try
        {
            rs=RecordStore.openRecordStore(name,false);
            // Opening with create=false throws for a missing store, which also returns null.
            if(rs.getNumRecords()==0)return null;
            byte[] b=rs.getRecord(1);
            return new String(b,"UTF-8");
        }
        catch(Exception e){return null;}
        finally{if(rs!=null)try{rs.closeRecordStore();}catch(Exception e){}}
    }
}
