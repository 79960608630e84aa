/*
 * Wraps one Http object made at construction; reset passes through to it.
 */
package oracle.sdovis.util.wfs110;

public class Dcp {
    private Http   http;

    public Dcp () {
        http   = new Http();
    }

    public void reset () {
        http.reset();
    }


    public Http getHttp () { return http; }
}
