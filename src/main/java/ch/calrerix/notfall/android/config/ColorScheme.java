/*
 * Parses five hex color strings from the config into Android color ints and carries them across
 * Parcels as plain ints. An instance is built either from JSON or from a Parcel, and writeToParcel
 * and the private constructor share one fixed field order.
 */
package ch.calrerix.notfall.android.config;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Configuration class of the color scheme of the app.
 * <p>
 * Expected structure in config. e.g.:
 *
 * "ColorBackgroundLight": "#FFFFFF",
 * "ColorBackgroundDark": "#373737",
 * "ColorBackgroundNotfall": "#D00F33",
 * "ColorFontLight": "#FFFFFF",
 * "ColorFontDark": "#373737"
 */
public class ColorScheme implements Parcelable {

    private int colorBgDark;
    private int colorBgLight;
    private int colorBgNotfall;
    private int colorFontDark;
    private int colorFontLight;

    /**
     * All five keys are required: a missing key makes get return null and textValue throw
     * NullPointerException, and a string parseColor does not recognise throws
     * IllegalArgumentException. For "#D00F33", parseColor fills in full alpha, giving 0xFFD00F33.
     */
    public ColorScheme(final JsonNode colorSchemeNode) {
        this.colorBgDark = Color.parseColor(colorSchemeNode.get("ColorBackgroundDark").textValue());
        this.colorBgLight = Color.parseColor(colorSchemeNode.get("ColorBackgroundLight").textValue());
        this.colorBgNotfall = Color.parseColor(colorSchemeNode.get("ColorBackgroundNotfall").textValue());
        this.colorFontDark = Color.parseColor(colorSchemeNode.get("ColorFontDark").textValue());
        this.colorFontLight = Color.parseColor(colorSchemeNode.get("ColorFontLight").textValue());
    }

    /**
     * Reads the ints in the order writeToParcel writes them: dark background, light background,
     * Notfall background, dark font, light font. Changing the order on only one side mixes up the
     * colors.
     */
    private ColorScheme(final Parcel in) {
        colorBgDark = in.readInt();
        colorBgLight = in.readInt();
        colorBgNotfall = in.readInt();
        colorFontDark = in.readInt();
        colorFontLight = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(colorBgDark);
        dest.writeInt(colorBgLight);
        dest.writeInt(colorBgNotfall);
        dest.writeInt(colorFontDark);
        dest.writeInt(colorFontLight);
    }

    public static final Creator<ColorScheme> CREATOR = new Creator<ColorScheme>() {
        @Override
        public ColorScheme createFromParcel(final Parcel in) {
            return new ColorScheme(in);
        }

        @Override
        public ColorScheme[] newArray(final int size) {
            return new ColorScheme[size];
        }
    };


    public int getColorBgDark() {
        return colorBgDark;
    }

    public int getColorBgLight() {
        return colorBgLight;
    }

    public int getColorBgNotfall() {
        return colorBgNotfall;
    }

    public int getColorFontDark() {
        return colorFontDark;
    }

    public int getColorFontLight() {
        return colorFontLight;
    }
}
