/**
 * One displayed row: a code, a bold title and a plain subtitle.
 */
class PDRow
{
    String code;
    String title;
    String sub;
    PDRow(String c,String t,String s){code=c;title=t;sub=s;}
}
