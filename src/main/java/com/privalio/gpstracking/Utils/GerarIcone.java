/*
 * An empty public class that declares no fields, constructors or methods.
 */
package com.privalio.gpstracking.Utils;

public class GerarIcone {
}
