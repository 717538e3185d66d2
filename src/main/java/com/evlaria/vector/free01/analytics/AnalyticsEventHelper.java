/*
 * Static helpers that turn TrackEvent fields into values for analytics reporting. They build a
 * products string for purchase events, parse prices and currency codes from store price strings,
 * and force orientation for folios locked to one orientation. They also build page names and
 * byte-limited context strings from the event's first type, folio and stack. Several read
 * eventTypes.get(0), so those need a non-empty type list.
 */
package com.evlaria.vector.free01.analytics;

import com.google.common.base.Strings;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.SupportedOrientations;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class AnalyticsEventHelper {

    /**
     * Events without a purchase start or complete type get null. For purchase type T, product P
     * and marketplace M, a start gives "T;P.M" and a completion appends units and price, e.g.
     * "T;P.M;1;4.99"; a null price becomes an empty last field.
     */
    public static String getProductsString(TrackEvent event) {
        if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START) || event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
            String products = String.format(Locale.US, "%s;%s", event.purchaseType, event.productId);
            if (event.marketplace != null && !Strings.isNullOrEmpty(event.marketplace.toString())) {
                products = String.format(Locale.US, "%s.%s", products, event.marketplace.toString());
            }
            if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
                products = String.format(Locale.US, "%s;%d;%s", products, Integer.valueOf(event.units), Strings.nullToEmpty(event.price));
            }
            return products;
        }
        return null;
    }

    public static String getPriceFromPriceAmountMicros(String priceAmountMicros) {
        // Micros are millionths, so "4990000" formats as "4.99" and "5000000" as "5". The pattern
        // keeps up to six decimals without trailing zeros, and the separator follows the default
        // locale. Non-numeric input makes parseDouble throw NumberFormatException.
        double price = Double.parseDouble(priceAmountMicros) / 1000000.0d;
        DecimalFormat df = new DecimalFormat("#.######");
        return df.format(price);
    }

    private static Locale getLocaleOfFormattedPrice(String formattedPrice) {
        Locale deviceLocale = MainApplication.getAppContext().getResources().getConfiguration().locale;
        if (formattedPrice != null) {
            // Removes digits, dots, commas, whitespace and '+', leaving only the symbol, e.g. "€"
            // from "€ 4,99".
            String currencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");
            for (Locale loc : NumberFormat.getAvailableLocales()) {
                // The first available locale whose symbol matches, either localized or in the
                // default locale, wins, so a symbol shared by several currencies resolves to
                // whichever locale is listed first.
                if (NumberFormat.getCurrencyInstance(loc).getCurrency().getSymbol(loc).equals(currencySymbol) || NumberFormat.getCurrencyInstance(loc).getCurrency().getSymbol().equals(currencySymbol)) {
                    return loc;
                }
            }
            DpsLog.e(DpsLogCategory.ANALYTICS, "Could not detect locale of formatted price: %s; The following fallback locale will be used: %s.", formattedPrice, deviceLocale.toString());
            return deviceLocale;
        }
        return deviceLocale;
    }

    public static String getCurrencyCodeFromFormattedPrice(String price) {
        Locale loc = getLocaleOfFormattedPrice(price);
        return NumberFormat.getCurrencyInstance(loc).getCurrency().getCurrencyCode();
    }

    public static String getPriceFromFormattedPrice(String price) {
        if (price == null) {
            return null;
        }
        // Keeps the number after a leading symbol or before a trailing one, then turns commas into
        // dots: "$ 4.99" gives "4.99" and "4,99 €" gives "4.99". With no symbol the empty string
        // is found at index 0, so the whole trimmed price comes back.
        String currencySymbol = price.trim().replaceAll("[0-9.,\\s+]", "");
        int symbolIndex = price.trim().indexOf(currencySymbol);
        return (symbolIndex == 0 ? price.trim().substring(currencySymbol.length()).trim() : price.trim().substring(0, symbolIndex).trim()).replaceAll(",", ".");
    }

    /**
     * Only the two single-orientation values change the result, and the current flip state is
     * kept; a flipped portrait device viewing a landscape-only folio reports LANDSCAPE_FLIPPED.
     */
    public static AnalyticsOrientation getOrientationForFolio(SupportedOrientations folioSupportedOrientations, AnalyticsOrientation currentOrientation) {
        AnalyticsOrientation orientation = currentOrientation;
        if (folioSupportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            if (currentOrientation.isFlipped()) {
                orientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
            } else {
                orientation = AnalyticsOrientation.LANDSCAPE;
            }
        } else if (folioSupportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            if (currentOrientation.isFlipped()) {
                orientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
            } else {
                orientation = AnalyticsOrientation.PORTRAIT;
            }
        }
        return orientation;
    }

    public static void updateNetworkAndOrientationForCachedEvent(TrackEvent newEvent, TrackEvent currentGeneralEvent) {
        newEvent.networkStatus = currentGeneralEvent.networkStatus;
        if (TrackEventType.isFolioRelatedEvent(newEvent.eventTypes.get(0))) {
            newEvent.orientation = getOrientationForFolio(newEvent.folioSupportedOrientations, currentGeneralEvent.orientation);
        } else {
            newEvent.orientation = currentGeneralEvent.orientation;
        }
    }

    public static String getOmniturePageName(TrackEvent trackEvent) {
        String pageName = trackEvent.getName();
        // The stack title, or the stack id when the title is empty, is added only after a folio
        // name; name N, folio F and stack S give "N | F | S".
        if (!Strings.isNullOrEmpty(trackEvent.folioName)) {
            pageName = pageName + " | " + trackEvent.folioName;
            if (!Strings.isNullOrEmpty(trackEvent.stackTitle)) {
                pageName = pageName + " | " + trackEvent.stackTitle;
            } else if (!Strings.isNullOrEmpty(trackEvent.stackId)) {
                pageName = pageName + " | " + trackEvent.stackId;
            }
        }
        return pageName;
    }

    public static String getEventContext(TrackEvent trackEvent) {
        String eventContext = trackEvent.eventTypes.get(0).getShortEventName();
        if (eventContext != null && eventContext.length() > 0) {
            // Each part is cut to a UTF-8 byte budget of 10, 27, 25, 3 and 25. With four " | "
            // separators, the result is at most 102 bytes.
            String trimmedName = trim(eventContext, 10);
            if (!Strings.isNullOrEmpty(trackEvent.folioName)) {
                String context = trimmedName + " | " + trim(trackEvent.folioName, 27);
                boolean hasStack = false;
                if (!Strings.isNullOrEmpty(trackEvent.stackTitle)) {
                    context = context + " | " + trim(trackEvent.stackTitle, 25);
                    hasStack = true;
                } else if (!Strings.isNullOrEmpty(trackEvent.stackId)) {
                    context = context + " | " + trim(trackEvent.stackId, 25);
                    hasStack = true;
                }
                if (hasStack) {
                    // Screen id and overlay name are appended only after a stack part, so a
                    // context without a stack stops at the name and folio.
                    if (!Strings.isNullOrEmpty(trackEvent.screenId)) {
                        context = context + " | " + trim(trackEvent.screenId, 3);
                    }
                    if (!Strings.isNullOrEmpty(trackEvent.overlayName)) {
                        return context + " | " + trim(trackEvent.overlayName, 25);
                    }
                    return context;
                }
                return context;
            }
            return trimmedName;
        }
        return null;
    }

    // Keeps only the leading characters whose UTF-8 encoding fits in size bytes.
    private static String trim(String input, int size) {
        try {
            byte[] inputBytes = input.getBytes("UTF-8");
            if (inputBytes.length > size) {
                // i counts UTF-16 chars kept and readUtf8Bytes counts bytes consumed; a 4-byte
                // sequence is one surrogate pair, so it adds 2 chars.
                int i = 0;
                int bytesTaken = 0;
                int readUtf8Bytes = 0;
                do {
                    int leadByte = inputBytes[readUtf8Bytes] & 255;
                    // The lead byte's high bits give the sequence length: 0xxxxxxx means 1,
                    // 110xxxxx 2, 1110xxxx 3, and anything else is taken as 4.
                    if ((leadByte & 128) == 0) {
                        bytesTaken = 1;
                    } else if ((leadByte & 224) == 192) {
                        bytesTaken = 2;
                    } else if ((leadByte & 240) == 224) {
                        bytesTaken = 3;
                    } else {
                        bytesTaken = 4;
                    }
                    readUtf8Bytes += bytesTaken;
                    if (readUtf8Bytes <= size) {
                        i += bytesTaken == 4 ? 2 : 1;
                    }
                } while (readUtf8Bytes <= size);
                return input.substring(0, i);
            }
            return input;
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Compares the raw int with the codes of seven event types; every other code returns false.
     */
    public static boolean isPersistedData(int eventType) {
        return eventType == TrackEventType.APP_INSTALL.getCode() || eventType == TrackEventType.FOLIO_OVERLAY_START.getCode() || eventType == TrackEventType.FOLIO_CONTENT_VIEW.getCode() || eventType == TrackEventType.APP_START.getCode() || eventType == TrackEventType.FOLIO_VIDEO_START.getCode() || eventType == TrackEventType.APP_CLOSE.getCode() || eventType == TrackEventType.FOLIO_ARTICLE_END_REACHED.getCode();
    }
}
