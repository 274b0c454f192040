package ch.calrerix.notfall.android.util;

public enum RegistrationQuestionStatus {
    NEVER_ASKED(0), // never asked
    ASK_LATER(1), // asked and chose to be asked later
    DO_NOT_ASK_AGAIN(2); // asked and chose not to be asked again

    /**
     * These ints are stored in the preferences, so existing numbers must keep their meaning.
     */
    private int value;

    private RegistrationQuestionStatus(int value) {
        this.value = value;
    }

    public int getIntValue() {
        return this.value;
    }

    public static RegistrationQuestionStatus fromInt(int value) {
        switch (value) {
            case 0:
                return NEVER_ASKED;
            case 1:
                return ASK_LATER;
            case 2:
                return DO_NOT_ASK_AGAIN;
            default:
                // Unknown values give null instead of throwing, so callers must handle null.
                return null;
        }
    }
}
