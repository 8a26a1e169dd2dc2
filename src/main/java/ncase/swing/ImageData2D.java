/*
 * Shows a 2D indexed image through a WindowedImage, which maps raw samples into a colour model
 * over a window (background to saturation), and renders a zoomed, clipped copy for display. The
 * setColorModel variants and setAbsColorModel turn percentage or absolute limits into raw sample
 * units using intercept and slope. If the colour model object is unchanged, they update the
 * existing WindowedImage's window in place; otherwise they build a new WindowedImage over the same
 * raster, carrying over data, offsets, masks and transparency. frameUpdate rebuilds the image from
 * imagedata and keeps the previous window. Colour and window changes generally null scaledImage so
 * the next getImage renders afresh, and window changes also feed updateDependentMasks.
 */
package ncase.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorScale;
import ncase.util.NCaseUI;

public class ImageData2D
    extends ImageData
{
    /**
     * Place (position and zoomed size) that the cached scaledImage was drawn for. It is only checked
     * when prescaleIsClipped is set, and it is nulled before each new render so a stale place can
     * never match.
     */
    private Rectangle preclip;
    /**
     * ColorScale of the last ColorBar applied, kept so frameUpdate can reapply its VOI LUT to a
     * rebuilt image; the IndexColorModel overload clears it.
     */
    private ColorScale cs=null;

    public ImageData2D() {}
    public ImageData2D(int x, short[] data,
                       int offset, int sourceoffset, int sourcewidth,
                       double intercept)
    {
        super(x,data,offset,sourceoffset,sourcewidth,intercept);
    }
    public ImageData2D(int x, byte[] data,
                       int offset, int sourceoffset, int sourcewidth)
    {
        super(x,data,offset,sourceoffset,sourcewidth);
    }

    /**
     * bg and sat are percentages of the range imagem-intercept, converted to raw units by dividing
     * by slope; e.g. imagem=1000, intercept=0, slope=2, bg=20 gives winmin=20*1000/100/2=100.
     */
    public void setColorModel(IndexColorModel ncm,double bg,double sat) {
        if (debug) NCaseUI.trace("ImageData2D","setColorModel(cm,bg,sat) = "+bg+"/"+sat+" max="+imagem,99);
        cs=null;
        super.setColorModel(ncm,bg,sat);
        scaledImage=null;
        // With no image yet, the else branch calls frameUpdate, which builds one with the full
        // 0..imagem window because there is no earlier window to keep, so bg and sat are not
        // applied then.
        if (image!=null) {
            if (imageType==1) return;                            // do nothing!
            // Only a BufferedImage with an IndexColorModel is rebuilt or rewindowed; any other
            // image returns here with just the cache cleared.
            if (!(image instanceof BufferedImage)) return;
            if (!(((BufferedImage)image).getColorModel() instanceof IndexColorModel)) return;
            // reset image source
            short[] data=null;
            int offset=0;
            int sourceoffset=0;
            WritableRaster raster=((BufferedImage)image).getRaster();
            int winmin=(int)((bg*(imagem-intercept))/100.0/slope);
            int winmax=(int)((sat*(imagem-intercept))/100.0/slope);
            if (image instanceof WindowedImage) {
                WindowedImage wi=(WindowedImage)image;
                // Identity comparison: the same colour model object only needs new window limits,
                // with no rebuild.
                if (wi.getColorModel()==ncm) {
                    // simply update the window parameters
                    wi.setWindow(winmin,winmax);
                    updateDependentMasks(winmin,winmax);
                    return;
                }
                // Source data and offsets are carried into the new image so it reads the same
                // samples; for a plain BufferedImage they stay null and 0.
                data=wi.data; offset=wi.offset;
                sourceoffset=wi.sourceoffset;
            }
            // set image with Range of current image, but apply cm and new mask.
            image=new WindowedImage(imagex,imagey,sourceoffset,ncm,raster);
            ((WindowedImage)image).data=data;
            ((WindowedImage)image).offset=offset;
            ((WindowedImage)image).setTransparent(transparent);
            ((WindowedImage)image).setZMask(zmask);
            ((WindowedImage)image).setMasks(masks);
            ((WindowedImage)image).setWindow(winmin,winmax);
            updateDependentMasks(winmin,winmax);
        } else frameUpdate();
    }

    /**
     * Passes setregardless=false, so a bar with a positive index may be redirected to the
     * overlayed image.
     */
    public void setColorModel(ColorBar cbar) { setColorModel(cbar,false); }
    public void setColorModel(ColorBar cbar, boolean setregardless) {
        if (cbar==null) {
            NCaseUI.trace("ImageData2D","setColorModel>> null ColorBar!",3);
            return;
        }
        // A bar with index above 0 styles the overlayed image when one exists; that call passes
        // true so the overlay applies the bar itself instead of redirecting again. This image's
        // cache is dropped because its composite includes the overlay.
        if ((!setregardless) && (cbar.getIndex()>0) && (overlayedImage!=null)) {
            if (debug) NCaseUI.trace("ImageData2D","setColorModel(bar) overlay = "+cbar+"=>"+this,99);
            scaledImage=null;
            ((ImageData2D)overlayedImage).setColorModel(cbar,true);
        } else {
            cm=cbar.getScale(transparent);
            ocm=cbar.getOverlayScale();        // Maybe null(no overlay)
            // Overlay pixels are recomputed so they use the new overlay scale.
            if (overlay!=null) setOverlayPixels(overlay);
            scaledImage=null;
            //
            double absbg,abssat;
            // Absolute bars give limits in real units; otherwise a percentage p maps to
            // p*(imagem-intercept)/100+intercept, e.g. imagem=1000, intercept=-200, p=10 gives
            // -80.
            if (cbar.isAbsolute()) {
                absbg=cbar.getAbsBackground();
                abssat=cbar.getAbsSaturation();
            } else {
                absbg=(cbar.getWindowBackground()*(imagem-intercept)/100.0)+intercept;
                abssat=(cbar.getWindowSaturation()*(imagem-intercept)/100.0)+intercept;
            }
            // Unlike absbg and abssat, these fields are plain percentages of imagem with no
            // intercept, e.g. 10% of 1000 gives 100.
            winMin=(cbar.getWindowBackground()*imagem)/100.0;
            winMax=(cbar.getWindowSaturation()*imagem)/100.0;
            if (debug) NCaseUI.trace("ImageData2D","setColorModel(bar) = "+absbg+"/"+abssat+" max="+imagem+" C="+intercept+"=>"+this,99);
            if (image==null) { frameUpdate(); return; }
            if (imageType==1) return;                            // do nothing!
            if (!(image instanceof BufferedImage)) return;
            if (!(((BufferedImage)image).getColorModel() instanceof IndexColorModel)) return;
            // reset image source
            short[] data=null;
            int offset=0;
            int sourceoffset=0;
            WritableRaster raster=((BufferedImage)image).getRaster();
            // Real values go back to raw units: continuing the example with slope 1,
            // (-80-(-200))/1 gives winmin=120; the int cast truncates.
            int winmin=(int)((absbg-intercept)/slope);
            int winmax=(int)((abssat-intercept)/slope);
            // VOI LUTs
            int voilutlen=0;
            // cs is kept for later frameUpdate calls; a VOI LUT length of 0 means no LUT is
            // applied.
            cs=cbar.getColorScale();
            voilutlen=cs.getVOILutLength();
            if (image instanceof WindowedImage) {
                WindowedImage wi=(WindowedImage)image;
                // Same colour model: the LUT and window are updated in place and the method
                // returns without rebuilding.
                if (wi.getColorModel()==cm) {
                    if (debug) NCaseUI.trace("ImageData2D","setColorModel(bar) cm unchanged "+this,99);
                    // simply update the window parameters
                    if (voilutlen>0) wi.setLut(cs.getVOIData(),cs.getVOIFirstValue(),voilutlen);
                    wi.setWindow(winmin,winmax);
                    updateDependentMasks(winmin,winmax);
                    return;
                }
                if (debug) NCaseUI.trace("ImageData2D","setColorModel(bar) cm Changed "+this,99);
                data=wi.data; offset=wi.offset;
                sourceoffset=wi.sourceoffset;
            } else {
                if (debug) NCaseUI.trace("ImageData2D","setColorModel(bar) not WindowedImage "+image,99);
            }
            // set image with Range of current image, but apply cm and new mask.
            image=new WindowedImage(imagex,imagey,sourceoffset,cm,raster);
            ((WindowedImage)image).data=data;
            ((WindowedImage)image).offset=offset;
            ((WindowedImage)image).setZMask(zmask);
            ((WindowedImage)image).setMasks(masks);
            ((WindowedImage)image).setTransparent(transparent);
            // VOI LUTs
            if (voilutlen>0) ((WindowedImage)image).setLut(cs.getVOIData(),cs.getVOIFirstValue(),voilutlen);
            //
            ((WindowedImage)image).setWindow(winmin,winmax);
            updateDependentMasks(winmin,winmax);
        }
    }

    /**
     * Changes only the window, as percentages of imagem-intercept, and only when the image is a
     * WindowedImage; the colour model stays as it is.
     */
    public void setColorModel(double bg,double sat) {
        if (debug) NCaseUI.trace("ImageData2D","setColorModel(double bg, double sat) = "+bg+"/"+sat,99);
        scaledImage=null;
        if (image instanceof WindowedImage) {
            WindowedImage wi=(WindowedImage)image;
            int winmin=(int)((bg*(imagem-intercept))/100.0/slope);
            int winmax=(int)((sat*(imagem-intercept))/100.0/slope);
            wi.setWindow(winmin,winmax);
            updateDependentMasks(winmin,winmax);
        }
    }

    /**
     * Same as the percentage form but with limits in real units, converted by
     * (value-intercept)/slope; the cache is cleared only when a WindowedImage exists.
     */
    public void setAbsColorModel(double absbg,double abssat) {
        if (debug) NCaseUI.trace("ImageData2D","setColorModel(int absBg, int absSat)="+absbg+"/"+abssat+" max="+imagem+" C="+intercept,99);
        if (image instanceof WindowedImage) {
            scaledImage=null;
            WindowedImage wi=(WindowedImage)image;
            int winmin=(int)((absbg-intercept)/slope);
            int winmax=(int)((abssat-intercept)/slope);
            wi.setWindow(winmin,winmax);
            updateDependentMasks(winmin,winmax);
        }
    }
    /////////////////////////////////////////////////////////////////////////////
    //
    //  Rebuilds the windowed image from the current image data,
    //      keeping the current window settings.
    //
    /////////////////////////////////////////////////////////////////////////////

    public void frameUpdate() {
        // No colour model means nothing can be built; the cache is left as it was.
        if (cm==null ) return;
        if (debug) System.out.println("ImageData2D.frameUpdate()=>"+this);
        scaledImage=null;
        if ((imagedata==null) || (imagex==0)) return;
        // For imaget 11, autoCrop runs before the image height is derived from imagedata.
        if (imaget==11) autoCrop(autocrop);
        // Height comes from integer division, e.g. 262144 samples at width 512 give 512 rows;
        // fewer samples than one row give 0 and the method returns.
        int image_y=imagedata.length/imagex;
        if (image_y<=0) return;

        // Defaults to the full 0..imagem window unless a previous WindowedImage supplies its
        // limits.
        double winmin=0.0;
        double winmax=imagem;
        if ((image!=null) && (image instanceof WindowedImage)) {
            winmin=((WindowedImage)image).getWinMin();
            winmax=((WindowedImage)image).getWinMax();
        }
        image=new WindowedImage(imagex,image_y,sourceoffset,sourcewidth,sourceheight,cm);
        // VOI LUTs
        if (cs!=null) {
            int voilutlen=cs.getVOILutLength();
            if (voilutlen>0) ((WindowedImage)image).setLut(cs.getVOIData(),cs.getVOIFirstValue(),voilutlen);
        }
        //
        ((WindowedImage)image).setWindow(winmin,winmax);
        ((WindowedImage)image).setTransparent(transparent);
        ((WindowedImage)image).setZMask(zmask);
        ((WindowedImage)image).setMasks(masks);
        ((WindowedImage)image).setData(imagedata,offset);
        // The double limits are truncated to ints for the dependent mask check.
        updateDependentMasks((int)winmin,(int)winmax);
    } // end of frameUpdate()

    /////////////////////////////////////////////////////////////////////////////
    // Rendering of the scaled image, cached where possible.
    // Limit to the box specified.
    /////////////////////////////////////////////////////////////////////////////
    public Image getImage(Dimension size, Point pos,boolean calc) {
        if (debug) System.out.println("ImageData2D.getImage() = "+calc+" ="+">"+this);
        // Best fit of the image into the component, then multiplied by zoom; e.g. fit 300x300 with
        // zoom 2 gives 600x600.
        Dimension unscaled=getBestFit(image,size);
        Dimension scaleddim=new Dimension((int)(zoom*unscaled.width),(int)(zoom*unscaled.height));
        //
        // Clip to the visible area; do NOT scale outside of the clip!!
        //
        Rectangle placed=new Rectangle(pos.x,pos.y,scaleddim.width,scaleddim.height);
        // Only the part of the placed image inside the component is drawn; e.g. pos (-100,-100)
        // with 600x600 in a 400x300 component gives clip (0,0,400,300).
        Rectangle clip=new Rectangle(0,0,size.width,size.height).intersection(placed);
        //
        if (scaledImage!=null) {
            // A clipped cache is full component size and valid only for an identical place. An
            // unclipped cache must match the zoomed size.
            if (prescaleIsClipped) {
                if ( (scaledImage.getWidth(null)==size.width) &&
                     (scaledImage.getHeight(null)==size.height) &&
                     (preclip!=null) && (placed.equals(preclip)) ) return scaledImage; // size unchanged?
            } else {
                if ( (scaledImage.getWidth(null)==scaleddim.width) &&
                     (scaledImage.getHeight(null)==scaleddim.height) ) return scaledImage; // size unchanged?
            }
        }
        if (debug) System.out.println("ImageData2D.getImage() Calculate "+this);
        Image rendered=null;
        // Cleared before rendering so a non-calc or unscaled result cannot leave an earlier place
        // that a later call could match.
        preclip=null;
        // only call scaleInstance if our image is complete!
        if ((doPrescaling) && (image!=null) && (cm!=null) && (image.getWidth(null)>=1) && (image.getHeight(null)>=1)) {
            // imageType 1 is scaled whole through getScaledInstance, not clipped, and is cached
            // only when calc is set.
            if (imageType==1) {
                Image caliper=image.getScaledInstance(scaleddim.width,scaleddim.height,Image.SCALE_FAST);
                prescaleIsClipped=false;
                if (calc) scaledImage=caliper; else scaledImage=null;
                return caliper;
            } else if (directColorModel()) {
                return image;
            }
            if (debug) System.out.println("ImageData2D.getImage() Use cm="+cm);

            // Reads as (bit 1 set and overlayedImage present) or overlayImage present: an ARGB
            // buffer is needed then, otherwise an indexed WindowedImage in cm is enough.
            if (((overlayDrawMode&1)!=0) && (overlayedImage!=null)
                || (overlayImage!=null)) {
                // The target has component size, not zoomed size; only the clip area is filled.
                rendered=new BufferedImage(size.width,size.height,BufferedImage.TYPE_INT_ARGB);
            } else {
                rendered=new WindowedImage(size.width,size.height,cm);
            }
            Graphics2D g2d=((BufferedImage)rendered).createGraphics();

            conditionRendering(g2d,false,interpolate);
            // Draws only inside the clipped rectangle area!
            double factor=(double)scaleddim.width/image.getWidth(null);
            Rectangle oneOnePos=
                new Rectangle((int)((clip.x-pos.x)/factor),(int)((clip.y-pos.y)/factor),
                                (int)(clip.width/factor),(int)(clip.height/factor));
            g2d.drawImage(image, clip.x, clip.y,
                          clip.x+clip.width -1, clip.y+clip.height -1,
                          oneOnePos.x, oneOnePos.y,
                          oneOnePos.x+oneOnePos.width -1, oneOnePos.y+oneOnePos.height -1, null);

            if (overlayImage!=null) {
                // The overlay is drawn with speed hints and nearest-neighbour sampling.
                conditionRendering(g2d,true,false);
                g2d.drawImage(overlayImage, clip.x, clip.y,
                              clip.x+clip.width -1, clip.y+clip.height -1,
                              oneOnePos.x, oneOnePos.y,
                              oneOnePos.x+oneOnePos.width -1, oneOnePos.y+oneOnePos.height -1, null);
            }
            //
            if (overlayedImage!=null) {
                conditionRendering(g2d,false,interpolate);
                // The overlayed image renders itself with the same size and pos so both line up;
                // it is then drawn over the whole area (bit 1), colour-mixed (bit 4) or, with
                // neither bit set, not drawn.
                Image overlay=overlayedImage.getImage(size,pos,calc);
                if (overlay!=null) {
                    if ((overlayDrawMode&1)!=0) {
                        g2d.drawImage(overlay, 0, 0,
                                      size.width, size.height, null);
                    } else if ((overlayDrawMode&4)!=0) {
                        // mixColours returns a new image; g2d still draws into the previous buffer
                        // and is only disposed after this.
                        rendered=mixColours(rendered,overlay);
                    } // otherwise dont draw the overlay
                }
            }
            // done
            g2d.dispose();
            // Only a calc render is cached; preclip records which place it covers.
            if (calc) {
                // Records that the cache is component sized and which place it shows, so the check
                // above can reuse it.
                prescaleIsClipped=true;
                scaledImage=rendered;
                preclip=placed;
            }
        } else {
            if (debug) System.out.println("ImageData2D.getImage=unscaleable/"+calc+","+doPrescaling+","+image+","+cm);
            // Returned unscaled when prescaling is off, there is no image or colour model, or the
            // image is not yet at least 1x1.
            return image;
        }
        return rendered;
    } // getImage(size,pos)

    /**
     * Replaces all hints on g: forceFast chooses speed or quality for rendering and colour,
     * forceInterpolated chooses bilinear or nearest-neighbour, and the remaining hints are fixed.
     */
    protected void conditionRendering(Graphics g,boolean forceFast,boolean forceInterpolated) {
        RenderingHints rh;
        if (forceFast) {
            rh=new RenderingHints(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_SPEED);
            // Rendering Hints if you use Java2D remember to do a default setting
            rh.put(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_SPEED);
        } else {
            rh=new RenderingHints(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
            // Rendering Hints if you use Java2D remember to do a default setting
            rh.put(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        }
        if (forceInterpolated) {
            rh.put(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        } else {
            rh.put(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        }
        rh.put(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        rh.put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
        rh.put(RenderingHints.KEY_DITHERING,RenderingHints.VALUE_DITHER_DISABLE);
        ((Graphics2D)g).setRenderingHints(rh);
    }
    /**
     * True for imageType 1 and for BufferedImages without an IndexColorModel; false for no image
     * or other image types.
     */
    private boolean directColorModel() {
        if (image==null) return false;
        if (imageType==1) return true;
        if (!(image instanceof BufferedImage)) return false;
        if (((BufferedImage)image).getColorModel() instanceof IndexColorModel) return false;
        return true;
    }
    ///////////---------- -- - LATERALITY DEPENDENT MASKING -----
    private void updateDependentMasks(int bg,int sat) {
        // Runs only when bg differs from the last stored dependentBg; sat is not used.
        if (bg==dependentBg) return;   // only update the masking as background moves through the lower level.
        dependentBg=bg;
        if (!(image instanceof WindowedImage)) return;
        if ((dependentImage==null) || (dependentMask==null)) return;
        // At background 0 the dependent image gets the whole dependent mask.
        if (bg==0) {    // insert remote dependent mask
            dependentImage.setZMask(dependentMask);
        } else {
            // Otherwise the mask keeps entries only where this image's output byte is non-zero.
            byte[] trans=new byte[dependentMask.length];
            byte[] fgbgmask=((WindowedImage)image).getOutput();
            try {
                // The loop ends on the exception raised at the first index past the end of
                // fgbgmask, trans or dependentMask; the catch then installs trans, and entries not
                // reached stay 0.
                for (int i=0;true;i++) {          // index out of bounds on completion.
                    if (fgbgmask[i]!=0)           // keep mask where output is set
                        trans[i]=dependentMask[i];
                }
            } catch (Exception e) {
                dependentImage.setZMask(trans);   // insert calculated mask
            }
        }
    }
    //------------------------------------------------------ -------------------
    // Ok. We're passing in 2 BufferedImages.
    // First apply an OR of the two images
    // into the output image, but draw the
    // colour component ONLY as average of the
    // two colours.
    //--------------------------------------- -----------------------------------
    private Image mixColours(Image rendered, Image apply) {
        // Both inputs must be BufferedImages; otherwise rendered comes back unchanged.
        if (!(rendered instanceof BufferedImage) || !(apply instanceof BufferedImage)) {
            System.out.println("ImageData2D cannot mix non BufferedImages");
            return rendered;
        }
        BufferedImage bi1=(BufferedImage)rendered;
        BufferedImage bi2=(BufferedImage)apply;
        int max_x=bi1.getWidth();
        int max_y=bi1.getHeight();
        // Result matches rendered's size; pixels black in both inputs stay 0, fully transparent.
        BufferedImage result=new BufferedImage(max_x,max_y,BufferedImage.TYPE_INT_ARGB);
        for (int nx=0;nx<max_x;nx++) {
            for (int ny=0;ny<max_y;ny++) {
                // Alpha is dropped so only colour decides whether a pixel is set.
                int rgb1=bi1.getRGB(nx,ny)&0x00FFFFFF;
                int rgb2=bi2.getRGB(nx,ny)&0x00FFFFFF;
                if ((rgb1!=0) || (rgb2!=0)) {
                    // Each channel is averaged in place, e.g. red 0xC8 and 0x40 give
                    // (0xC80000+0x400000)/2=0x840000; the mask drops a bit carried down from an
                    // odd sum, as (0x010000+0)/2=0x008000 masks to 0.
                    int nr=(((rgb1&0xff0000)+(rgb2&0xff0000))/2)&0xff0000;
                    int ng=(((rgb1&0xff00)+(rgb2&0xff00))/2)&0x00ff00;
                    int nb=(((rgb1&0xff)+(rgb2&0xff))/2)&0x0000ff;
                    // Mixed pixels are made fully opaque.
                    result.setRGB(nx,ny,nr|ng|nb|0xff000000);
                }
            }
        }
        return result;
    }
}
