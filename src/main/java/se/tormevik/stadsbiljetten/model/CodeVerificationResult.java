/*
 * Holds the three strings returned by the code check. They are set once in the constructor, and
 * the class has no getters.
 */
package se.tormevik.stadsbiljetten.model;

/**
 * Result of the activation code check (qp87).
 */
public class CodeVerificationResult {

    private String sessionKey;
    private String language;
    private String shortcut2;

    public CodeVerificationResult(String sessionKey, String language, String shortcut2) {
        this.sessionKey = sessionKey;
        this.language = language;
        this.shortcut2 = shortcut2;
    }
}
