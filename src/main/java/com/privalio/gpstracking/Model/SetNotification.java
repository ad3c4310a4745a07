/*
 * A class with no fields or methods; its instances carry no data.
 */
package com.privalio.gpstracking.Model;

public class SetNotification {
}
