/*
 * Adapts CipherCore's block routines to the BlockCipher framework with chaining and padding
 * enabled. The key is unpacked into four ints once at construction. processBlock deciphers the
 * current block when mode is 3 or 4, and enciphers it otherwise.
 */
package PelviRix;

class CbcCipher extends BlockCipher
{
  private int[] key = new int[4];
  private int rounds = 32;

  CbcCipher(byte[] key, byte[] initialVector, int cipherMode, int cipherAtom, int rounds, int timeout)
  {
    super(initialVector, 8, 8, cipherMode, cipherAtom, timeout);

    CipherCore.unpackKey(key, this.key);

    this.rounds = rounds;
    this.chainingEnabled = true;
    this.paddingEnabled = true;
  }

  @Override
  protected void processBlock()
    throws Exception
  {
    if ((this.mode == 4) || (this.mode == 3))
      CipherCore.decipherBlock(this.block, this.key, this.rounds);
    else
      CipherCore.encipherBlock(this.block, this.key, this.rounds);
  }
}
