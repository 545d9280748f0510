/* Stand-in for the RenlaRix ad SDK, an ad service that cannot be had here: only what the AdMob and MAX adapters call. */
package com.renlarix.sdk.privacy;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** The user's privacy settings that go with an ad request; only those that were set. */
public final class RenlaRixPrivacyPreferences {
    private final Map<String, Object> values;

    private RenlaRixPrivacyPreferences(Map<String, Object> values) {
        this.values = values;
    }

    public JSONObject toJson() {
        return new JSONObject(values);
    }

    public static final class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public Builder setSubjectToGdpr(boolean subjectToGdpr) {
            values.put("gdpr", subjectToGdpr);
            return this;
        }

        public Builder setUsPrivacyConsentString(String usPrivacyString) {
            values.put("us_privacy", usPrivacyString);
            return this;
        }

        public Builder setIabConsentString(String iabConsentString) {
            values.put("iab_consent", iabConsentString);
            return this;
        }

        public Builder setSubjectToCoppa(boolean subjectToCoppa) {
            values.put("coppa", subjectToCoppa);
            return this;
        }

        public RenlaRixPrivacyPreferences build() {
            return new RenlaRixPrivacyPreferences(new LinkedHashMap<>(values));
        }
    }
}
