package com.eltalix.datachord.star;

/**
 * Interface for processing STAR files.
 */
public interface STAR3Processor {
}
