/*
 * Declares an empty public class that has no fields, methods or constructors.
 */
package com.ixvolix.api.resources;

/**
 * The class body is empty, so instances carry no state or behavior of their own.
 */
public class ApiResources_ru_RU {
}
