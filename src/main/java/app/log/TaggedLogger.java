/*
 * Writes Android log messages under one tag, each prefixed with a bracketed list of extra tags.
 * The constructor builds that prefix once and records the lowest level that Log.isLoggable accepts
 * for the tag. debug checks that level before formatting anything, while error formats and logs on
 * every call.
 */
package app.log;

import android.util.Log;

import java.util.Locale;

import app.tags.TagHolder;

/**
 * Logger that prefixes messages with a constant tag list.
 */
public class TaggedLogger {
  private final String prefix;
  private final String tag;
  private final TagHolder tagHolder;
  private final int level;

  public TaggedLogger(String commonTag, String... tags) {
    String prefix = "";
    int tagsCount = tags.length;
    if (tagsCount != 0) {
      StringBuilder prefixBuilder = new StringBuilder();
      prefixBuilder.append('[');
      for (int i = 0; i < tagsCount; i++) {
        String tag = tags[i];
        // A length above one means a tag already follows the opening bracket, so commas go only
        // between tags; tags "a" and "b" give "[a,b] ".
        if (prefixBuilder.length() > 1) {
          prefixBuilder.append(",");
        }
        prefixBuilder.append(tag);
      }
      prefixBuilder.append("] ");
      prefix = prefixBuilder.toString();
    }
    this.prefix = prefix;
    this.tag = commonTag;
    this.tagHolder = new TagHolder(commonTag);
    // Compute log level
    int level;
    // The scan runs upward from VERBOSE and stops at the first accepted level; if none is
    // accepted, level ends one past ASSERT and isLoggable then rejects every standard level.
    for (level = Log.VERBOSE; level <= Log.ASSERT; level++) {
      if (Log.isLoggable(this.tag, level)) {
        break;
      }
    }
    this.level = level;
  }

  public void debug(String message, Object... args) {
    if (isLoggable(Log.DEBUG)) {
      message = formatMessage(message, args);
      Log.d(tag, message);
    }
  }

  public void error(String message, Object... args) {
    message = formatMessage(message, args);
    Log.e(tag, message);
  }

  protected String formatMessage(String message, Object... args) {
    // Without arguments the message is used as it is, so a literal percent sign is never parsed as
    // a format code.
    if (args != null && args.length > 0) {
      message = String.format(Locale.US, message, args);
    }
    return prefix.concat(message);
  }

  public boolean isLoggable(int logLevel) {
    return this.level <= logLevel;
  }
}
