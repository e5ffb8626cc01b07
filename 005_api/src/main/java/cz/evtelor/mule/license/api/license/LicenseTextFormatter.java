package cz.evtelor.mule.license.api.license;

import cz.evtelor.mule.license.api.Utils;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.stream.IntStream;

/**
 * Text formatter used for nice-looking visualisation of an license.
 * 
 */
class LicenseTextFormatter {

  /**
   * Default size of the line.
   */
  static final int DEFAULT_LINE_SIZE = 80;

  /**
   * Minimum supported size of the line.
   */
  static final int MIN_LINE_SIZE = 50;

  /**
   * A row reserves 4 columns beside its content: the two-character "* " prefix, the closing '*',
   * and one column that keeps rows at lineSize - 1 wide, the same as the borders and separator. At
   * line size 80 every line is 79 characters plus a newline.
   */
  private static final int BORDER_WIDTH = 4;
  private static final char BORDER_CHAR = '*';
  private static final char LINE_CHAR = '-';
  private static final char SPACE_CHAR = ' ';

  private int lineSize;

  /**
   * Creates instance with default line size.
   */
  LicenseTextFormatter() {
    // This constructor skips the MIN_LINE_SIZE check; the default of 80 would pass it anyway.
    this.lineSize = DEFAULT_LINE_SIZE;
  }

  /**
   * Creates instance.
   * 
   * @param lineSize line size
   */
  LicenseTextFormatter(final int lineSize) {
    // check
    if (lineSize < MIN_LINE_SIZE) {
      throw new IllegalArgumentException(MessageFormat.format(
          "Bad maximum line size of {0}! Minimum line size is {1}.", lineSize, MIN_LINE_SIZE));
    }
    this.lineSize = lineSize;
  }

  /**
   * Returns top-border of license text representation.
   * 
   * @return top border
   */
  String topBorder() {
    // create buffer for the result
    StringBuilder border = new StringBuilder();

    // iterate the range
    IntStream.range(1, lineSize).forEach(i -> border.append(BORDER_CHAR));

    // return border
    return border.append('\n').toString();
  }

  /**
   * Returns separator line of license text representation.
   * 
   * @return separator
   */
  String separator() {
    // create buffer for the result
    StringBuilder separator = new StringBuilder();

    // first char
    separator.append(BORDER_CHAR);

    // iterate the range to insert line chars
    IntStream.range(1, lineSize - 2).forEach(i -> separator.append(LINE_CHAR));

    // last border char
    separator.append(BORDER_CHAR);

    // return separator
    return separator.append('\n').toString();
  }

  /**
   * Returns row representation.
   * 
   * @param content content
   * @return row
   */
  String row(final String content) {
    // get content width
    int contentWidth = lineSize - BORDER_WIDTH;

    // create result buffer and fill start of row till the content start
    StringBuilder row = new StringBuilder();
    row.append(BORDER_CHAR).append(SPACE_CHAR);

    // truncate the content if needed
    String shownContent = content;
    // Null content gives a row of spaces between the borders, padded by lineSize - 4.
    if (content != null) {
      // Over-long content is cut to contentWidth - 1 characters. At line size 80 a 90-character
      // text keeps 75 characters and gets one pad space, while text of exactly 76 characters fits
      // untruncated with no padding.
      shownContent = content.length() > contentWidth ? content.substring(0, contentWidth - 1) : content;
      row.append(shownContent);
    }

    // pad with spaces content and mark end of row
    pad(row, lineSize - (BORDER_WIDTH + (shownContent == null ? 0 : shownContent.length())));
    row.append(BORDER_CHAR);

    // return result
    return row.append('\n').toString();
  }

  /**
   * Creates text representation of license usage.
   * 
   * @param licenseUsage license usage
   * @return text representation
   */
  String usageText(final LicenseUsage licenseUsage) {
    // check
    if (licenseUsage == null) {
      // Null prints the same placeholder that is used for missing customer fields.
      return Utils.nan(null);
    }

    // get and return
    switch (licenseUsage) {
      case non_production:
        return "non-production";
      case production:
        return "production";
      // Any constant not listed here throws, so a new usage needs its own case.
      default:
        throw new IllegalArgumentException(MessageFormat.format("Unsupported license usage: {0}",
            licenseUsage.name()));

    }
  }

  /**
   * Creates text representation of license type.
   * 
   * @param licenseType license type
   * @return text representation
   */
  String typeText(final LicenseType licenseType) {
    // check
    if (licenseType == null) {
      return Utils.nan(null);
    }

    // get and return
    switch (licenseType) {
      case demo:
        return "demo";
      case offline:
        return "offline";
      case online:
        return "online";
      case startup:
        return "start-up";
      // Any constant not listed here throws, so a new type needs its own case.
      default:
        throw new IllegalArgumentException(MessageFormat.format("Unsupported license type: {0}",
            licenseType.name()));
    }
  }

  /**
   * Creates text representation of date, "unlimited" when no date is given.
   * 
   * @param date date
   * @return text representation
   */
  String dateText(final LocalDateTime date) {
    if (date == null) {
      // Null stands for no expiry, matching isValid, which skips its time checks when validTo is
      // null.
      return "unlimited";
    }
    return date.toString();
  }

  /**
   * Pads given buffer with given count of spaces.
   * 
   * @param buffer buffer
   * @param count count of spaces
   */
  private void pad(final StringBuilder buffer, final int count) {
    // rangeClosed is empty when count is zero or negative, so nothing is appended then.
    IntStream.rangeClosed(1, count).forEach(i -> buffer.append(SPACE_CHAR));
  }

}
