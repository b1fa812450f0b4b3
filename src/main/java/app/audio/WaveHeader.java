package app.audio;

import java.io.IOException;
import java.io.OutputStream;

public class WaveHeader 
{
  private short audioFormat;
  private int sampleRate;
  private short channels;
  private short bitsPerSample; 
  private int dataLength;

  public WaveHeader(short audioFormat, 
                    short channels,
                    int sampleRate,
                    short bitsPerSample,
                    int dataLength)
  {      
    this.audioFormat = audioFormat;
    this.sampleRate = sampleRate;
    this.channels = channels;
    this.bitsPerSample = bitsPerSample;      
    this.dataLength = dataLength;        
  }
     
  /**
   * The value is written little-endian, low byte first, as RIFF requires; write(int) keeps only
   * the low 8 bits of each shift.
   */
  private static void writeInt(OutputStream stream,
         int value) throws IOException
  {
    stream.write(value >> 0);
    stream.write(value >> 8);
    stream.write(value >> 16);
    stream.write(value >> 24);      
  }
   
  /**
   * Each char is written as one byte, so only ASCII tags such as "RIFF" come out correctly.
   */
  private static void writeString(OutputStream stream,
                                  String value) throws IOException
  {
    for (int i = 0; i < value.length(); ++i)
    {
      stream.write(value.charAt(i));
    }
  }
   
  private static void writeShort(OutputStream stream,
         short value) throws IOException
  {
    stream.write(value >> 0);
    stream.write(value >> 8);      
  }      
      
  public int writeHeader(OutputStream stream) throws IOException
  {
    writeString(stream, "RIFF");// Chunk ID: Contains the letters "RIFF" in ASCII form 
    // The RIFF size leaves out the 8 bytes of "RIFF" and its size field: 44 - 8 = 36, plus the
    // data. For example, 88200 data bytes give 88236.
    writeInt(stream, 36 + dataLength);// ChunkSize: 36 + SubChunk2Size 
    writeString(stream, "WAVE");// Format: Contains the letters "WAVE" 
    writeString(stream, "fmt ");// Subchunk1ID: Contains the letters "fmt " 
    writeInt(stream, 16);//Subchunk1Size: 16 for PCM.This is the size of the rest of the Subchunk which follows this number. 
    writeShort(stream, audioFormat);//AudioFormat: PCM = 1 (i.e. Linear quantization)
    writeShort(stream, channels);// NumChannels: Mono = 1, Stereo = 2, etc.    
    writeInt(stream, sampleRate);// SampleRate: 8000, 44100, etc.   
    // ByteRate for 1 channel at 44100 Hz and 16 bits is 1*44100*16/8 = 88200.
    writeInt(stream, channels * sampleRate * bitsPerSample/8);//ByteRate == SampleRate * NumChannels * BitsPerSample/8    
    writeShort(stream, (short)(channels * bitsPerSample/8));//BlockAlign == NumChannels * BitsPerSample/8 
    writeShort(stream, bitsPerSample);//BitsPerSample    
    writeString(stream, "data");//Subchunk2ID: Contains the letters "data"     
    writeInt(stream, dataLength);// Subchunk2Size: == NumSamples * NumChannels * BitsPerSample/8
    // The header is always 44 bytes: 12 for RIFF, 24 for fmt and 8 for the data chunk head.
    return 44;
  }
     
  public String toString()
  {    
    return String.format("WaveHeader format=%d numChannels=%d sampleRate=%d " +
      "bitsPerSample=%d numBytes=%d", audioFormat, channels, sampleRate,
      bitsPerSample, dataLength);
  }     
}
