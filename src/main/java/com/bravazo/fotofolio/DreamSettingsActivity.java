/*
 * Reuses the folio dream settings screen unchanged under the fotofolio package.
 */
package com.bravazo.fotofolio;

public class DreamSettingsActivity extends com.bravazo.folio.DreamSettingsActivity
{
}
