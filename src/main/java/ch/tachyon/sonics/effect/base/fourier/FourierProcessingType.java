package ch.tachyon.sonics.effect.base.fourier;

import ch.tachyon.sonics.effect.base.adaptive.AdaptiveFourierEngine;
import ch.tachyon.sonics.effect.base.adaptive.LockedAdaptiveFourierEngine;
import ch.tachyon.sonics.effect.base.adaptive.LockedMultiScaleFourierEngine;
import ch.tachyon.sonics.effect.base.adaptive.MultiScaleFourierEngine;
import ch.tachyon.sonics.effect.base.pyramid.PyramidFourierEngine;
import ch.tachyon.sonics.effect.base.stft.StftFourierEngine;

/**
 Defines the Fourier processing types.
 */
public enum FourierProcessingType {

   /**
    * Simple STFT mode.
    */
   SIMPLE
   {
      /**
       {@inheritDoc}
       */
      @Override
      public IFourierEngine createEngine() {
         // Each constant must supply its own createEngine body because the method is abstract.
         // Every call builds a new engine, so each startProcessing run gets an instance holding no
         // state from an earlier run.
         return new StftFourierEngine();
      }
   },

   /**
    * Pyramidal-STFT mode.
    */
   PYRAMIDAL
   {
      /**
       {@inheritDoc}
       */
      @Override
      public IFourierEngine createEngine() {
         return new PyramidFourierEngine();
      }
   },

   /**
    * Multi-Scale mode.
    */
   MULTI_SCALE
   {
      /**
       {@inheritDoc}
       */
      @Override
      public IFourierEngine createEngine() {
         return new MultiScaleFourierEngine();
      }
   },

   /**
    * Adaptive mode.
    */
   ADAPTIVE
   {
      /**
       {@inheritDoc}
       */
      @Override
      public IFourierEngine createEngine() {
         return new AdaptiveFourierEngine();
      }
   },

   /**
    * Locked Multi-Scale mode.
    */
   LOCKED_MULTI_SCALE
   {
      /**
       {@inheritDoc}
       */
      @Override
      public IFourierEngine createEngine() {
         // The locked variants create their own engine classes rather than configuring MULTI_SCALE
         // or ADAPTIVE, so choosing one changes which class is built.
         return new LockedMultiScaleFourierEngine();
      }
   },

   /**
    * Locked Adaptive mode.
    */
   LOCKED_ADAPTIVE
   {
      /**
       {@inheritDoc}
       */
      @Override
      public IFourierEngine createEngine() {
         return new LockedAdaptiveFourierEngine();
      }
   };

   /**
    Creates a new Fourier engine according to the processing type.
    @return the engine.
    @see IFourierEngine
    */
   public abstract IFourierEngine createEngine();
}
