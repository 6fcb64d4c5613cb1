// Stand-in of the host platform: the URL service.
package kd.bos.url;

/**
 * The domain context URL comes from the system property "domain.contextUrl".
 */
public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}
