/*
 * Shared preference keys, the config endpoint, and the request codes that onActivityResult uses to
 * tell pay results from guide results.
 */
package hp.xszj.com.data;

public interface PubConfig {

    String UOPEN = "UOPEN";
    String USIGN = "USIGN";
    String UTYPE = "UTYPE";
    String UPHONE = "UPHONE";
    String USET = "USET";
    String UTIME = "UTIME";

    String UWEB = "https://api.config-service.example/api/v1/other/get/store";

    int CPAY = 10000;
    int CGUIDE = 10001;

}
