/*
 * Empty package-private abstract base over common.BaseComponent that adds no members.
 */
package org.jalvovia.ui;

abstract class HttpUiBase extends common.BaseComponent {

}
