/*
 * Reads the optional RegisterFirst and Register sections of an alerts config node into two
 * Register objects. JsonNode.get returns null for an absent key, so a missing section leaves its
 * field null and the matching getter returns null. The helper is handed on to Register without a
 * check here.
 */
package ch.calrerix.notfall.android.config;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Configuration class for the register and register first alert structure.
 * <p/>
 * Expected structure in config:
 * <p/>
 * {
 * "RegisterFirst": { ... },
 * "Register": { ... }
 * }
 */
public class Alerts {

    private Register registerFirst;
    private Register register;

    public Alerts(final JsonNode root, final I18NHelper i18NHelper) {
        final JsonNode registerFirstNode = root.get("RegisterFirst");
        if (registerFirstNode != null) {
            registerFirst = new Register(registerFirstNode, i18NHelper);
        }
        final JsonNode registerNode = root.get("Register");
        if (registerNode != null) {
            register = new Register(registerNode, i18NHelper);
        }
    }

    public Register getRegisterFirst() {
        return registerFirst;
    }

    public Register getRegister() {
        return register;
    }
}
