/*
 * Stand-in for the Bigo Ads SDK's consent kinds (not served).
 */
package sg.bigo.ads;

public enum ConsentOptions {
    GDPR, CCPA, LGPD, COPPA
}
