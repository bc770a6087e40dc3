package org.test.flashtest.util;

/**
 * The colour of links drawn by HttpLinkSpan.
 */
class LinkStyle {
    static int linkColor = 0xFF1E88E5;
}
