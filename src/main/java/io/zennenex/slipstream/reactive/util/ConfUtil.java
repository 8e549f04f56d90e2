/*
 * Reads typed values from either a SparkConf or a java.util.Properties, with one overload per
 * source for each type. Every getter fetches the raw string and parses it, and any Throwable
 * becomes Optional.empty(). A missing key, a null value, unparsable text or an out-of-range number
 * therefore all give an empty result instead of an exception, and callers supply their default
 * with orElse.
 */
package io.zennenex.slipstream.reactive.util;

import io.zennenex.nucleon.SparkConf;

import java.util.Optional;
import java.util.Properties;

public class ConfUtil {
  /**
   * Range errors count as failures: "128" makes Byte.parseByte throw NumberFormatException and
   * yields empty, while "127" yields 127.
   */
  public static Optional<Byte> getByte(SparkConf conf, String key) {
    try {
      return Optional.of(Byte.parseByte(conf.get(key)));
    } catch (Throwable e) {
      return Optional.empty();
    }
  }

  /**
   * Properties.getProperty returns null for an absent key, and parseByte rejects null with
   * NumberFormatException, so the result is empty.
   */
  public static Optional<Byte> getByte(Properties conf, String key) {
    try {
      return Optional.of(Byte.parseByte(conf.getProperty(key)));
    } catch (Throwable e) {
      return Optional.empty();
    }
  }


  public static Optional<Short> getShort(SparkConf conf, String key) {
    try {
      return Optional.of(Short.parseShort(conf.get(key)));
    } catch (Throwable e) {
      return Optional.empty();
    }
  }

  public static Optional<Short> getShort(Properties conf, String key) {
    try {
      return Optional.of(Short.parseShort(conf.getProperty(key)));
    } catch (Throwable e) {
      return Optional.empty();
    }
  }

  public static Optional<Integer> getInt(SparkConf conf, String key) {
    try {
      // Integer.parseInt does not trim, so " 5" gives empty, whereas Double.parseDouble in
      // getDouble ignores surrounding whitespace.
      return Optional.of(Integer.parseInt(conf.get(key)));
    } catch (Throwable e) {
      return Optional.empty();
    }
  }


  public static Optional<Integer> getInt(Properties conf, String key) {
    try {
      return Optional.of(Integer.parseInt(conf.getProperty(key)));
    } catch (Throwable e) {
      return Optional.empty();
    }
  }

  public static Optional<Double> getDouble(SparkConf conf, String key) {
    try {
      return Optional.of(Double.parseDouble(conf.get(key)));
    } catch (Throwable e) {
      return Optional.empty();
    }
  }

  public static Optional<Double> getDouble(Properties conf, String key) {
    try {
      return Optional.of(Double.parseDouble(conf.getProperty(key)));
    } catch (Throwable e) {
      return Optional.empty();
    }
  }

  public static Optional<Float> getFloat(SparkConf conf, String key) {
    try {
      return Optional.of(Float.parseFloat(conf.get(key)));
    } catch (Throwable e) {
      return Optional.empty();
    }
  }


  public static Optional<Float> getFloat(Properties conf, String key) {
    try {
      return Optional.of(Float.parseFloat(conf.getProperty(key)));
    } catch (Throwable e) {
      return Optional.empty();
    }
  }


  public static Optional<Character> getChar(SparkConf conf, String key) {
    try {
      // Only the first character is kept, so "abc" gives 'a'. A null value makes Optional.of throw
      // and an empty string makes charAt(0) throw, and both end as empty.
      return Optional.of(conf.get(key)).map(str -> new Character(str.charAt(0)));
    } catch (Throwable e) {
      return Optional.empty();
    }
  }

  public static Optional<Character> getChar(Properties conf, String key) {
    try {
      return Optional.of(conf.getProperty(key)).map(str -> new Character(str.charAt(0)));
    } catch (Throwable e) {
      return Optional.empty();
    }
  }

  public static Optional<Long> getLong(SparkConf conf, String key) {
    try {
      return Optional.of(Long.parseLong(conf.get(key)));
    } catch (Throwable e) {
      return Optional.empty();
    }
  }


  public static Optional<Long> getLong(Properties conf, String key) {
    try {
      return Optional.of(Long.parseLong(conf.getProperty(key)));
    } catch (Throwable e) {
      return Optional.empty();
    }
  }


  public static Optional<Boolean> getBoolean(SparkConf conf, String key) {
    try {
      // Boolean.parseBoolean never throws: "TRUE" gives true and any other text, such as "yes",
      // gives false rather than empty. The trim lets " true " count as true, and a null value
      // fails at trim and yields empty.
      return Optional.of(Boolean.parseBoolean(conf.get(key).trim()));
    } catch (Throwable e) {
      return Optional.empty();
    }
  }

  public static Optional<Boolean> getBoolean(Properties conf, String key) {
    String booleanStr = conf.getProperty(key);
    // Unlike the SparkConf overload, this one screens out null and empty values and does not trim,
    // so " true" yields false.
    if (booleanStr != null && booleanStr.length() != 0) {
      try {
        return Optional.of(Boolean.parseBoolean(booleanStr));
      } catch (Throwable e) {
        return Optional.empty();
      }
    } else {
      return Optional.empty();
    }
  }


  public static Optional<String> getString(SparkConf conf, String key) {
    try {
      // Optional.of rejects null, so a null value becomes empty instead of an Optional holding
      // null.
      return Optional.of(conf.get(key));
    } catch (Throwable e) {
      return Optional.empty();
    }
  }

  public static Optional<String> getString(Properties conf, String key) {
    try {
      return Optional.of(conf.getProperty(key));
    } catch (Throwable e) {
      return Optional.empty();
    }
  }

}
