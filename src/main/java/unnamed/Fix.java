package unnamed;

/**
 * A GPS fix that a sentence can be written for (GgaSentence.getSentence, which ignores it).
 */
public final class Fix {
}
