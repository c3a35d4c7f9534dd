package de.ralteno.twsorderbot.utils;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjuster;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateTimeUtils {

	// Data and Time Formatter
	private DateTimeFormatter fullFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss zzzz (Z)");
	/**
	 * VV prints the zone ID, such as US/Eastern, instead of an offset.
	 */
	private DateTimeFormatter shortFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm:ss VV");
	private DateTimeFormatter compactFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

	
	/**
	 * Only Sunday moves, one day forward to Monday; every other day is returned unchanged.
	 */
	private TemporalAdjuster mondayAdjuster = TemporalAdjusters.ofDateAdjuster(d -> {
		// move sunday to monday
		int dayCount = d.getDayOfWeek() == DayOfWeek.SUNDAY ? 1 : 0;
		return d.plusDays(dayCount);
		});
	
	/** Locale for formats. */
	private LanguageStrings localeInfo;
	
	/** Empty Constructor. Uses the standard locale of the computer.*/
	public DateTimeUtils() {
		// Only the language code, such as "de", is passed on; the country part of the locale is
		// ignored.
		String language = Locale.getDefault().getLanguage();
		localeInfo  = new LanguageStrings(language);		
	}
	
	/** Alternative constructor. Locale can be provided*/
	public DateTimeUtils(LanguageStrings localeInfo) {
		super();
		this.localeInfo = localeInfo;
	}
	
	/**
	 * Formats a duration.
	 *
	 * @param d duration
	 * @return string
	 */
	public static String formatDuration(Duration d) {
		// For 1h 5m 30.7s: "PT1H5M30S" becomes "1H5M30S", then "1h 5m 30s". Zero gives "0s".
		// Durations of a day or more show as hours, such as "25h", because Duration.toString has
		// no day unit.
		return d.truncatedTo(ChronoUnit.SECONDS)  // delete parts smaller than 1 second
			.toString() // Times are given ISO 8601 conform so 'PnYnMnDTnHnMn.nS'
			.substring(2)  // delete 'PT'
			.replaceAll("(\\d[HMS])(?!$)", "$1 ") // add space
			.toLowerCase();
	}
	
	/**
	 * Get current time instant as a beautiful string.
	 *
	 * @return string
	 */
	public final String formatNow() {
		return nowEastern().format(shortFormatter);
	}

	/**
	 * Get time instant as a beautiful string by respecting X seconds.
	 *
	 * @param x seconds
	 * @return string
	 */
	public final String formatAfterSeconds(long x) {
		// One second is added beyond x, so x = 59 prints a time 60 s ahead.
		return nowEastern().plusSeconds(x + 1).format(shortFormatter);
	}
	
	/**
	 * Sleep until the next day.
	 */
	public static void sleepUntilTomorrow() {
		ZonedDateTime nowEastern = nowEastern();
	    // Midnight is taken in US/Eastern, so days shortened or lengthened by daylight saving are
	    // handled by the zone rules.
	    ZonedDateTime tomorrow = nowEastern.toLocalDate().plusDays(1).atStartOfDay(ZoneId.of("US/Eastern"));
	    
	    try {
	      // Wait until tomorrow 00:02:00 am
	      TimeUnit.SECONDS.sleep(Duration.between(nowEastern, tomorrow).getSeconds() + 120);
	    } catch (InterruptedException e) {
	      // An interrupt becomes an unchecked exception, which ends the caller unless it catches
	      // it.
	      throw new RuntimeException(e);
	    }
	}

	/**
	 * Wait until the next full minute + 1s + 10ms.
	 */
	public static void sleepUntilNextMinute() {
		ZonedDateTime nowEastern = nowEastern();
	    ZonedDateTime nextFullMinute = nowEastern.plusMinutes(1).truncatedTo(ChronoUnit.MINUTES);
	
	    try {
	      // Wait until one second after the next full minute
	      TimeUnit.MILLISECONDS.sleep(Duration.between(nowEastern, nextFullMinute).toMillis() + 1000);
	      TimeUnit.MILLISECONDS.sleep(10);
	    } catch (InterruptedException e) {
	      throw new RuntimeException(e);
	    }
	}

	/**
	 * Get current eastern time.
	 *
	 * @return date and time
	 */
	public static ZonedDateTime nowEastern() {
		// US/Eastern follows daylight saving, so the offset switches between -05:00 and -04:00.
		return ZonedDateTime.now(ZoneId.of("US/Eastern"));
	}
	
	/**
	 * Get time zone.
	 *
	 * @return time zone
	 */
	public static ZoneId easternZone() {
		return ZoneId.of("US/Eastern");
	}
	
	/**
	 * Parse a date-time value.
	 *
	 * @param value string
	 * @return parsed date
	 */
	public static LocalDateTime parseDateTime(String value) {
		// Parse 20210203 16:30
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm");
		// A value that does not match the pattern throws DateTimeParseException.
		return LocalDateTime.parse(value, formatter); 
	}

	/**
	 * Parse zoned date-time value.
	 *
	 * @param value string
	 * @return parsed zoned date time
	 */
	public static ZonedDateTime parseZonedDateTime(String value) {
		// Parse 20210203 16:30:00 US/Eastern
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss VV");
		// VV needs a region ID such as US/Eastern; parsing throws DateTimeParseException
		// otherwise.
		return ZonedDateTime.parse(value, formatter); 
	}

}
