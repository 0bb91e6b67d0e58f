/*
 * Reuses the folio dream service unchanged under the fotofolio package.
 */
package com.bravazo.fotofolio;

public class DreamService extends com.bravazo.folio.DreamService
{
}
