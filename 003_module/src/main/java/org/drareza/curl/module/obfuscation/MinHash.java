/*
 * Builds a short signature of a string that similar strings tend to share. MinHash runs
 * nGroups·nGitems seeded murmur3 hashes and, for each, keeps the smallest label any n-gram of the
 * input maps to. process bands those minimums into nGroups groups, hashes each group again and
 * returns the group values as Base64 bytes. Strings with many n-grams in common tend to agree on
 * some group values.
 */
package org.drareza.curl.module.obfuscation;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.Base64;
import java.util.HashMap;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.Converter;
import org.drareza.curl.module.common.NGram;

public class MinHash extends AbstractModule implements SingleValueModule  {
  protected int nGroups = 3;
  protected int nGitems =  4;
  protected int nGrams = 2;
  /**
   * Recomputed in init; this initializer only matters for use without init, where it gives 12.
   */
  protected int hash_count = nGroups*nGitems;
  protected long size = 10000;// 10k labels
  protected Base64.Encoder encoder;

  public void init(HashMap<String, Object> properties) throws ErrorException {
    super.init(properties);
    nGroups = (int) properties.getOrDefault("nGroups",3);
    nGitems = (int) properties.getOrDefault("nGitems",4);
    nGrams = (int) properties.getOrDefault("nGrams", 2);
    hash_count = nGroups*nGitems;
  }

  @Override
  public String process(String data) throws WarningException 
  {
    // With the defaults, 12 minimums are grouped 3 by 4: group 1 joins minh[0..3] as decimal text,
    // group 2 minh[4..7] and group 3 minh[8..11]. i carries across groups rather than restarting.
    long[] minh = MinHash(data, nGrams);
    long[] Sig = new long[nGroups];
    // The fixed seed 2000 keeps group hashes stable between runs and apart from seeds
    // 0..hash_count-1 used for the minimums.
    HashFunction hf = Hashing.murmur3_32(2000);
    int i=0;
    for (int b=1;b<=nGroups;b++){
      String s="";
      for(;i<b*nGitems;i++){
        s=s+minh[i];
      }
      HashCode hc = hf.hashUnencodedChars(s);
      // hc.toString() gives the 32-bit hash as 8 hex digits, so the decoded long is non-negative
      // and the remainder lies in 0..999999.
      Sig[b-1] = Long.decode("0x"+hc.toString())%1000000;
    }
    byte[] res = Converter.longToBytes(Sig); 
    encoder = Base64.getEncoder();
    return(encoder.encodeToString(res));
  }
  
  /**
   * Each seed gives one hash function. Its entry starts at Long.MAX_VALUE and stays there if the
   * input yields no n-grams.
   */
  public long[] MinHash(String data, int nGrams) throws WarningException
  {
    boolean verbose = false;
    long[] minh = new long[hash_count];
    String[] x = NGram.addAsBigrams(data, nGrams);
  
        for(int seed=0;seed<hash_count;seed++) 
        {
                minh[seed] = Long.MAX_VALUE;
                HashFunction hf = Hashing.murmur3_32(seed);
                for(int i=0;i<x.length;i++) 
                {
                        String s = x[i];
                        HashCode hc = hf.hashUnencodedChars(s);
                        if(verbose)
                        {
                            System.out.print(s+" | ");
                            System.err.println("Hash of "+s+" : "+hc.asInt()+" As string: "+hc.toString()+" to long :"+Long.decode("0x"+hc.toString()));
                        }
                        // The unsigned 32-bit hash modulo size gives one of the 10k labels.
                        long result = (Long.decode("0x"+hc.toString()) & 0xffffffffL) % size;
                       
                        if(result<minh[seed])
                        {
                                minh[seed] = result;
                
                        }
                        
                }
                if(verbose)
                       System.out.println("MinHash of "+seed+" : "+minh[seed]);
        }
        return minh;
  }
}
