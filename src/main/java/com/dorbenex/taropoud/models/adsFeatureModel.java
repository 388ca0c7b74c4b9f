/*
 * Declares an empty model class with no fields or methods.
 */
package com.dorbenex.taropoud.models;

public class adsFeatureModel {
}
