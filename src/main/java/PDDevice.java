/**
 * One device record: twelve text fields, all set together by the single constructor.
 */
class PDDevice
{
    String id,brand,model,aliases,era,platform,form,display,javaInfo,notes,status,source;
    PDDevice(String i,String b,String m,String a,String e,String p,String f,String d,String j,String n,String s,String so)
    {id=i;brand=b;model=m;aliases=a;era=e;platform=p;form=f;display=d;javaInfo=j;notes=n;status=s;source=so;}
}
