/*
 * A class with no fields or methods; its instances carry no data.
 */
package com.privalio.gpstracking.Model.Report;

public class Route {
}
