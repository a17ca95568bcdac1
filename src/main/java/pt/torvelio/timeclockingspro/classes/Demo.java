/*
 * Process-wide demo-mode flag reached through a lazily created shared instance; the flag stays
 * false until setDemo is called.
 */
package pt.torvelio.timeclockingspro.classes;

public class Demo {

    private static Demo mInstance= null;

    private boolean bDemo;

    Demo(){
        //Nothing to do...
    }

    public static Demo getInstance(){
        if(mInstance == null)
        {
            mInstance = new Demo();
        }
        return mInstance;
    }

    public boolean isDemo() {
        return bDemo;
    }

    public void setDemo(boolean value) {
        this.bDemo = value;
    }
}
