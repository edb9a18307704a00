/*
 * Marker interface with no members, declared for document data types.
 */
package com.pelbevia.password.document

interface IDocumentData
