/*
 * Reads one value from a Tcl byte array at a byte offset and returns it as the Tcl result. Options
 * placed before the trailing string and index pick the value type and byte order; without options
 * it reads a big-endian 32-bit int. cmdProc wraps cmdProc2 so that any non-Tcl exception reaches
 * the script as a TclException.
 */
package com.eltalix.datachord.translate;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclByteArray;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;

public class NvBinary implements Command { 

  public void cmdProc( Interp interp, TclObject argv[] )
    throws TclException {

    try {
      cmdProc2( interp, argv );
      return;

    } catch (TclException tclE ) {
      throw tclE;

    } catch (Exception e ) {
      e.printStackTrace();
      // Catches failures such as ByteBuffer's IndexOutOfBoundsException when a value runs past the
      // buffer end.
      throw new TclException( interp, 
			      argv[0] + " " + argv[1] + " " + e.getMessage() );
    }
  }


  public void cmdProc2( Interp interp, TclObject argv[] )
    throws TclException {
    
    if ( argv.length < 3 )
      throw new TclNumArgsException(interp, 1, argv, "? option ? string index");
    
    boolean big_endian = true;
    // Type codes: 0 byte, 1 int, 2 float, 3 double, 4 short, 5 long.
    int vtype = 1;
    byte[] buffer = TclByteArray.getBytes(interp, argv[ argv.length - 2 ]);
    int index = TclInteger.get( interp, argv[ argv.length - 1 ] );

    // options sit between the command name and the trailing string/index pair
    for ( int i = 1; i < argv.length - 2; i++ ) {      
      // Options match by prefix, and a later option overrides an earlier one, so "-float -int"
      // reads an int.
      if ( argv[i].toString().startsWith("-big") )
	big_endian = true;
      else if ( argv[i].toString().startsWith("-lit"  ) )
	big_endian = false;
      else if ( argv[i].toString().startsWith("-flo"  ) )
	vtype = 2;
      else if ( argv[i].toString().startsWith("-dou"  ) )
	vtype = 3;
      else if ( argv[i].toString().startsWith("-sho"  ) )
	vtype = 4;
      else if ( argv[i].toString().startsWith("-lon"  ) )
	vtype = 5;
      else if ( argv[i].toString().startsWith("-byte"  ) )
	vtype = 0;
      else if ( argv[i].toString().startsWith("-int"  ) )
	vtype = 1;
      else
        throw new TclException (interp, 
                                argv[0].toString() 
                                + ": invalid option \"" 
                                + argv[i].toString() + "\"" );
    }
    
    // Checks only the start offset. With an 8-byte buffer, "-double" at index 4 passes here, but
    // getDouble needs bytes 4 through 11 and throws.
    if ( index >= buffer.length )
      throw new TclException( interp, 
			      "nv_binary element " 
			      + index 
			      + " larger than buffer size " 
			      + buffer.length );
	  
    ByteBuffer b = ByteBuffer.wrap( buffer );

    // A single byte needs no byte order.
    if ( vtype == 0 )
      interp.setResult( b.get( index ) );

    else {
      if ( big_endian )
	b.order( ByteOrder.BIG_ENDIAN    );
      else
	b.order( ByteOrder.LITTLE_ENDIAN );
      
      // Absolute gets read at index whatever the buffer's position is.
      if ( vtype == 1 ) {
	int int_val = b.getInt( index );
	interp.setResult( int_val );
      } else if ( vtype == 2 ) {
	float float_val = b.getFloat( index );
	interp.setResult( float_val );
      } else if ( vtype == 3 ) {
	double double_val = b.getDouble( index );
	interp.setResult( double_val );
      } else if ( vtype == 4 ) {
	short short_val = b.getShort( index );
	interp.setResult( short_val );
      } else if ( vtype == 5 ) {
	long long_val = b.getLong( index );
	interp.setResult( long_val );
      }
    
    }
        
  }
  
}
