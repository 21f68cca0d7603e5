/*
 * Displays a slide-in menu of at most six rows. Rows are added by appending to parallel per-row
 * arrays at itemCount, and reset empties the list so it can be rebuilt. setOpen starts a 150-unit
 * transition that updateTransition counts down and turns into a vertical offset. handleKey moves
 * the selection, cycles frames and sends ids to the host only while the menu is fully open. paint
 * draws the box, then an optional footer, then an optional header, then the rows, all shifted down
 * by that offset.
 */
package unnamed;

import java.io.IOException;

final class MenuWidget {
   /**
    * Text drawn above the rows, but only after setHeaderImage has set hasHeader.
    */
   private ItemSource header;
   /**
    * This and the other per-row arrays hold six slots, and only indices below itemCount are valid.
    */
   private ItemSource[] itemImages;
   private int[] itemIds;
   private int itemCount;
   private int selectedIndex;
   /**
    * Holds -1 when nothing is pressed, 6 while the decrementing side key is held and 7 for the
    * incrementing one; paint uses it to pick the pressed arrow frame.
    */
   private int selectedCommand;
   private ItemSource[][] itemFrames;
   private int[] frameCounts;
   private int[] frameIndices;
   private int[] commandIds;
   /**
    * Any nonzero value turns on the side keys and arrow drawing for a row, and 3 sets both arrows.
    */
   private int[] itemFlags;
   /**
    * Counts down from at most 150; while it is nonzero, handleKey ignores all keys.
    */
   private int transitionTimer;
   /**
    * Vertical shift of the whole menu, where height means fully hidden and 0 means fully shown.
    */
   private int yOffset;
   /**
    * Holds 0 while opening, 1 while closing and -1 when idle.
    */
   private int transitionDirection;
   private boolean open;
   private boolean hasFooter;
   /**
    * Names the footer slot (0 to 3) that gets the highlight frame; reset sets it to -1, meaning no
    * slot.
    */
   private int footerIndex;
   private boolean hasHeader;
   private AnimatedSprite sprites;
   private ResourceLoader resources;
   private Container host;
   private int width;
   private int height;
   private int padding;
   public int rowHeight;

   public MenuWidget(AnimatedSprite sprites, Container host, ResourceLoader resources) {
      this.itemImages = null;
      this.itemIds = null;
      this.itemCount = 0;
      this.selectedIndex = 0;
      this.selectedCommand = -1;
      this.itemFrames = null;
      this.frameCounts = null;
      this.frameIndices = null;
      this.commandIds = null;
      this.itemFlags = null;
      this.transitionTimer = 0;
      this.open = false;
      this.hasHeader = false;
      this.hasFooter = false;
      this.resources = resources;
      this.host = host;
      this.width = this.host.getWidth();
      this.height = this.host.getHeight();
      this.padding = this.host.getPadding();
      // Starts fully off-screen so that the first open slides in from the bottom.
      this.yOffset = this.height;
      this.transitionDirection = -1;
      this.sprites = sprites;
      this.rowHeight = 22;
      this.sprites.setFrame(1);
      this.sprites.setFrame(0);
      this.sprites.setFrame(2);
      // The header and row texts are allocated up front so createText can fill them in place.
      this.header = new ItemSource(24);
      this.itemImages = new ItemSource[6];
      this.itemFrames = new ItemSource[6][];
      this.itemIds = new int[6];
      this.commandIds = new int[6];
      this.frameCounts = new int[6];
      this.frameIndices = new int[6];
      this.itemFlags = new int[6];

      for(int i = 0; i < 6; ++i) {
         this.itemImages[i] = new ItemSource(24);
         this.itemFrames[i] = null;
         this.frameCounts[i] = 0;
         this.itemFlags[i] = 0;
         this.frameIndices[i] = 0;
      }

   }

   /**
    * Drops only the frame arrays of used rows and keeps the other arrays and text objects for
    * reuse, so the add methods fill them again starting at slot 0.
    */
   public final void reset() {
      for(int i = 0; i < this.itemCount; ++i) {
         this.itemFrames[i] = null;
      }

      this.itemCount = 0;
      this.hasHeader = false;
      this.hasFooter = false;
      this.selectedIndex = 0;
      this.footerIndex = -1;
      this.selectedCommand = -1;
   }

   public final void addItem(int itemId, int resourceId) {
      this.addItemWithCommand(itemId, resourceId, 0, -1);
   }

   /**
    * Adds a row with id 553 (the id setSoftkeyFlags searches for), both arrows enabled and command
    * 561.
    */
   public final void addDefaultItem() {
      this.addItemWithCommand(553, 80, 3, 561);
   }

   /**
    * Does nothing once six rows exist. If filling the existing text object throws, the slot gets a
    * newly created object instead.
    */
   private void addItemWithCommand(int itemId, int resourceId, int flags, int commandId) {
      if(this.itemCount != 6) {
         this.itemFlags[this.itemCount] = flags;
         this.itemIds[this.itemCount] = itemId;
         this.commandIds[this.itemCount] = commandId;
         this.frameCounts[this.itemCount] = 0;

         try {
            ResourceLoader.createText(resourceId, this.itemImages[this.itemCount]);
         } catch (Exception e) {
            this.itemImages[this.itemCount] = ResourceLoader.createText(resourceId);
         }

         ++this.itemCount;
      }
   }

   /**
    * resourceIds needs at least frameCount entries, and frameIndex must lie in 0..frameCount-1
    * because paint indexes the frames with it. The id -1 makes the select key report the row as
    * not consumed.
    */
   public final void addAnimatedItem(int frameCount, int[] resourceIds, int commandId, int frameIndex) {
      if(this.itemCount != 6) {
         this.itemFlags[this.itemCount] = 3;
         this.frameCounts[this.itemCount] = frameCount;
         this.frameIndices[this.itemCount] = frameIndex;
         this.itemFrames[this.itemCount] = new ItemSource[this.frameCounts[this.itemCount]];

         for(int i = 0; i < this.frameCounts[this.itemCount]; ++i) {
            this.itemFrames[this.itemCount][i] = new ItemSource(24);
            ResourceLoader.createText(resourceIds[i], this.itemFrames[this.itemCount][i]);
         }

         this.itemIds[this.itemCount] = -1;
         this.commandIds[this.itemCount] = commandId;
         ++this.itemCount;
      }
   }

   public final void setHeaderImage(int resourceId) {
      this.hasHeader = true;
      ResourceLoader.createText(resourceId, this.header);
   }

   public final void showFooter() {
      this.hasFooter = true;
   }

   public final void setFooterIndex(int footerIndex) {
      this.footerIndex = footerIndex;
   }

   /**
    * Returns 0 when the selected row is not animated.
    */
   public final int getFrameIndex() {
      return this.frameCounts[this.selectedIndex] > 0?this.frameIndices[this.selectedIndex]:0;
   }

   /**
    * Only the first row with a matching id changes; no row changes if none matches.
    */
   public final void setItemImage(int itemId, ItemSource image) {
      for(int i = 0; i < this.itemCount; ++i) {
         if(this.itemIds[i] == itemId) {
            this.itemImages[i] = image.getImage();
            return;
         }
      }

   }

   public final void setSoftkeyFlags(int flags) {
      for(int i = 0; i < this.itemCount; ++i) {
         if(this.itemIds[i] == 553) {
            this.itemFlags[i] = flags;
            return;
         }
      }

   }

   /**
    * Does nothing when already in the requested state, or when a close is requested while already
    * closing. During a close this.open is still true, so an open request is ignored too.
    */
   public final void setOpen(boolean open) {
      if(this.open != open) {
         if(open || this.transitionDirection != 1) {
            // Reverses a transition that is under way by turning its elapsed time into the new
            // remaining time. For example, an open with 40 units left is at offset 40/150 of
            // height, and closing now with timer 110 starts from the same offset.
            this.transitionTimer = 150 - this.transitionTimer;
            // Reaches 0 only if the previous timer was still at a full 150, so the state is set
            // immediately with no slide.
            if(this.transitionTimer == 0) {
               this.open = open;
               this.transitionTimer = 0;
               this.yOffset = this.open?0:this.height;
               this.transitionDirection = -1;
               this.selectedIndex = 0;
            } else {
               // Stays true through both directions so paint keeps drawing; updateTransition
               // clears it once a close finishes.
               this.open = true;
               this.transitionDirection = open?0:1;
               // A zero delta only refreshes yOffset for the new direction.
               this.updateTransition(0);
            }
         }
      }
   }

   public final boolean isOpen() {
      return this.open;
   }

   public final boolean isClosing() {
      return this.transitionTimer != 0 && this.transitionDirection == 1;
   }

   public final int getCommand() {
      return this.selectedCommand;
   }

   /**
    * Returns true when the key was used. Keys are taken only when the menu is open, not moving and
    * has rows.
    */
   public final boolean handleKey(int key) throws IOException {
      if(!this.open) {
         return false;
      } else if(this.transitionTimer != 0) {
         return false;
      } else if(this.itemCount <= 0) {
         return false;
      } else {
         switch(key) {
            case 1:
            case 512:
               --this.selectedIndex;
               if(this.selectedIndex < 0) {
                  // Wraps around, so with three rows, moving back from row 0 selects row 2.
                  this.selectedIndex = this.itemCount - 1;
               }

               return true;
            case 2:
            case 32768:
               ++this.selectedIndex;
               if(this.selectedIndex >= this.itemCount) {
                  this.selectedIndex = 0;
               }

               return true;
            case 4:
            case 2048:
               // For rows with flags 0 this falls through to break and returns false.
               if(this.itemFlags[this.selectedIndex] != 0) {
                  this.selectedCommand = 6;
                  if(this.frameCounts[this.selectedIndex] > 0) {
                     --this.frameIndices[this.selectedIndex];
                     if(this.frameIndices[this.selectedIndex] < 0) {
                        // Cycles animated frames backwards, going from 0 to the last frame.
                        this.frameIndices[this.selectedIndex] = this.frameCounts[this.selectedIndex] - 1;
                     }
                  }

                  // Sends the row's command id to the host after the frame has changed, so
                  // getFrameIndex already returns the new frame.
                  this.host.dispatch(this.commandIds[this.selectedIndex]);
                  return true;
               }
               break;
            case 8:
            case 8192:
               if(this.itemFlags[this.selectedIndex] != 0) {
                  this.selectedCommand = 7;
                  if(this.frameCounts[this.selectedIndex] > 0) {
                     ++this.frameIndices[this.selectedIndex];
                     if(this.frameIndices[this.selectedIndex] == this.frameCounts[this.selectedIndex]) {
                        this.frameIndices[this.selectedIndex] = 0;
                     }
                  }

                  this.host.dispatch(this.commandIds[this.selectedIndex]);
                  return true;
               }
               break;
            case 16:
            case 32:
            case 4096:
               // The id is dispatched even when it is -1, but only non-negative ids count as
               // handled.
               this.host.dispatch(this.itemIds[this.selectedIndex]);
               if(this.itemIds[this.selectedIndex] >= 0) {
                  return true;
               }
         }

         return false;
      }
   }

   /**
    * Clears the pressed state set by the side keys so the arrow goes back to its normal frame.
    */
   public final void onKeyReleased(int key) {
      switch(key) {
         case 4:
         case 8:
         case 2048:
         case 8192:
            this.selectedCommand = -1;
      }

   }

   /**
    * delta uses the same units as the 150-unit transition length.
    */
   public final void updateTransition(int delta) {
      if(this.transitionTimer > 0) {
         this.transitionTimer -= delta;
         if(this.transitionTimer <= 0) {
            // Only a finished close hides the menu and resets the selection; a finished open keeps
            // open true.
            if(this.transitionDirection == 1) {
               this.open = false;
               this.selectedIndex = 0;
            }

            this.transitionTimer = 0;
            this.yOffset = this.open?0:this.height;
            this.transitionDirection = -1;
         } else if(this.transitionDirection == 0) {
            // Halfway through an open (timer 75), this is lerp(height, 0, 75, 150).
            this.yOffset = Util.lerp(this.height, 0, 150 - this.transitionTimer, 150);
         } else {
            this.yOffset = Util.lerp(0, this.height, 150 - this.transitionTimer, 150);
         }

      }
   }

   public final void paint(DrawContext g) {
      if(this.open) {
         Screen font = this.resources.getFont(0);
         g.translate(0, this.yOffset);
         // Grows the box upwards to fit the content. For example, padding 4 with three rows, a
         // header and a footer gives height-(4+66+4)-13-23.
         int boxY = this.height - (this.padding + this.itemCount * this.rowHeight + 4) - (this.hasHeader?13:0) - (this.hasFooter?23:0);
         // Centres 142-pixel rows plus a 16-pixel margin, so a width of 240 gives boxX 41.
         int boxX = this.width - 142 - 16 >> 1;
         this.host.paint(g, this.sprites, boxX, boxY, this.width - (boxX << 1), this.height - boxY, false);
         boxY += 2;
         if(this.hasFooter) {
            g.drawLine(boxX + 1, boxY, this.width - boxX - 1 - 1, boxY, 5131854);
            g.fillRect(boxX + 1, boxY + 1, this.width - (boxX + 1 << 1), 21, 2960685);
            g.drawLine(boxX + 1, boxY + 23 - 1, this.width - boxX - 1 - 1, boxY + 23 - 1, 5131853);
            int footerY = boxY + 11;
            // The four slots sit 27 pixels apart, and the 81-pixel span from the first to the last
            // is centred.
            int iconX = this.width - 81 >> 1;

            for(int slot = 0; slot < 4; ++slot) {
               if(this.footerIndex == slot) {
                  // The highlight frame is drawn first so the slot icon appears on top of it.
                  this.sprites.setFrame(16);
                  this.sprites.draw(g, iconX, footerY);
               }

               this.sprites.setFrame(slot + 11);
               this.sprites.draw(g, iconX, footerY);
               iconX += 27;
            }

            boxY += 23;
         }

         if(this.hasHeader) {
            g.fillRect(boxX + 1, boxY, this.width - (boxX + 1 << 1), 13, 2960685);
            font.draw(g, this.header, this.width >> 1, boxY + 6);
            boxY += 13;
         }

         for(int row = 0; row < this.itemCount; ++row) {
            int rowX = boxX + 8;
            int rowY = boxY + 4 + this.rowHeight * row;
            Container.drawPanel(g, this.selectedIndex == row?10197915:7171437, rowX, rowY + 3, 142, 16);
            // Moves rowX to the centre of the 142-wide panel; the arrows sit 51 pixels either side
            // of it.
            rowX += 71;
            if(this.itemFlags[row] != 0) {
               // bit 0: left arrow, bit 1: right arrow
               if((this.itemFlags[row] & 1) != 0) {
                  this.sprites.setFrame(this.selectedIndex == row && this.selectedCommand == 6?20:19);
                  this.sprites.draw(g, rowX - 51, rowY + (this.rowHeight - this.sprites.frame.height >> 1));
               }

               if((this.itemFlags[row] & 2) != 0) {
                  this.sprites.setFrame(this.selectedIndex == row && this.selectedCommand == 7?20:19);
                  this.sprites.draw(g, rowX + 51, rowY + (this.rowHeight - this.sprites.frame.height >> 1), Integer.MIN_VALUE);
               }

               if(this.frameCounts[row] > 0) {
                  // Animated rows draw their current frame instead of the fixed text.
                  font.draw(g, this.itemFrames[row][this.frameIndices[row]], rowX, rowY + (this.rowHeight >> 1));
               } else {
                  font.draw(g, this.itemImages[row], rowX, rowY + (this.rowHeight >> 1));
               }
            } else {
               font.draw(g, this.itemImages[row], rowX, rowY + (this.rowHeight >> 1));
            }
         }

         g.translate(0, 0);
      }
   }
}
