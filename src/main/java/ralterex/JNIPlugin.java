/*
 * Bridges to the native "cripto" library, which is loaded once when the class initialises. Each
 * static helper creates a fresh instance only to call the matching native method.
 */
package ralterex;

public class JNIPlugin {
    static {
        System.loadLibrary("cripto");
    }

    public native int getPluginVersion();

    public native String getCriptoFunction(String Function,String Buffer,String Data,String k1,String k2);

    public static String getCripto(String Function,String Buffer,String Data,String k1,String k2)
    {
        return new JNIPlugin().getCriptoFunction( Function, Buffer, Data, k1, k2 );
    }



    public static int getVersion()
    {
        return new JNIPlugin().getPluginVersion();
    }


}
