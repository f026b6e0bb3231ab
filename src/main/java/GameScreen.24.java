public final class GameScreen extends GameCanvas implements AnimationTable {
	//View Area
	static int focalLength;
	static int centerX;
	static int centerY;

	static int blendDepth;
	private static int[] buildX;
	private static int[] buildY;

	static int frameWidth;

	//current sprite
	private static short[][][] gridCells;
	static int[] segmentY;
	static int[] segmentDepthZ;
	static int[] segmentX;
	private static int[] animTable;
	private static int[] frameTimes;
	private static int[] frameX;

	//blending
	private static int baseColor;
	private static int edgeMode;
	private static int baseAngle;
	private static boolean paused;
	static int sceneId;
	private static byte[] gearFlags;
	private static int cameraOffsetX;
	private static int layoutX;

	private static int[] accumulators;
	private static int countdown;
	private static int loopCount;
	private static int tickBase;
	private static int[] buttonIdsA = {221, 222, 224, 219, 223, 220};

	/**
	 * Renders the whole sprite
	 */
	private static void renderPolygons(int iShapeIndex, int iFrameIndex,int iX,int iControl){
		// Bit 0x800 mirrors the sprite: primitive x offsets are negated and buildX is used instead
		// of buildY. Bit 0x400 is only passed on as the flip flag to SpriteCache.
		boolean cull_left=(iControl&0x800)!=0;
		boolean cull_right=(iControl&0x400)!=0;

		short[] primitive;
		int currentColor=0;
		// Each vertex is blended between segment iFrameIndex and iFrameIndex+1 by a 10-bit weight
		// from the primitive (0..1024), so iFrameIndex+1 must be a valid index. For example,
		// weight 256 takes 1/4 of the next segment and 3/4 of the current one.
		int rotFromX=segmentX[iFrameIndex];
		int rotFromY=segmentDepthZ[iFrameIndex];
		int rotFromZ=segmentY[iFrameIndex];
		int rotToX=segmentX[iFrameIndex+1];
		int rotToY=segmentDepthZ[iFrameIndex+1];
		int rotToZ=segmentY[iFrameIndex+1];
		int shapeOff=animTable[iShapeIndex];
		for(int i=0;i< shapeOff;i++){
			// A type-0 record only sets the color, packed from [1],[2],[3] as 0xRRGGBB. It applies
			// to every primitive after it until the next type-0 record.
			if((primitive=gridCells[iShapeIndex][i])[0]==0){
				currentColor=primitive[3]+(primitive[2]<< 8)+ (primitive[1]<<16);
				continue;
			}
			if(primitive[0]==2){
				// Visibility code: 2 hides the primitive from frame 11 on, 3 hides it from frame 7
				// on, and 4 hides it before frame 11. Types 1, 3 and 6 apply the same rule through
				// their own field.
				if((primitive[11]==2 && iFrameIndex>=11) || (primitive[11]==3 && iFrameIndex>=7) || (primitive[11]==4 && iFrameIndex<11))
					continue;
				
				int factor_nearX=primitive[3]; int factor_midX=primitive[6]; int fac_farX=primitive[9];
				int inv_factor_nearX=1024-factor_nearX; int inv_factor_midX=1024-factor_midX; int inv_factor_farX=1024-fac_farX;
				int midZ_Id=(rotToY*factor_nearX>>10)+(rotFromY*inv_factor_nearX>>10);
				int nearZ_Id=(rotToY*factor_midX>>10)+(rotFromY*inv_factor_midX>>10);
				int farZ_Id=(rotToY*fac_farX>>10)+(rotFromY*inv_factor_farX>>10);
				int drawDepth=(midZ_Id>nearZ_Id?midZ_Id:nearZ_Id);
				drawDepth=(drawDepth>farZ_Id?drawDepth:farZ_Id);
				// Depth 10 is the near plane. A triangle whose deepest vertex is still in front of
				// it cannot show at all.
				if(drawDepth<10)
					continue;
				int currentPoly;
				if((primitive[1]&0x4000)!=0){
					currentPoly=(iX!=0? frameWidth+iX: cull_left? buildX[iFrameIndex]: buildY[iFrameIndex]);
				}
				else {
					currentPoly=iX;
				}
				int rotX;
				int rotY;
				int rotZ;
				if(cull_left){
					rotX=currentPoly+(-primitive[2]+((rotToX*factor_nearX>>10)+(rotFromX*inv_factor_nearX>>10)));
					rotY=currentPoly+(-primitive[5]+((rotToX*factor_midX>>10)+(rotFromX*inv_factor_midX>>10)));
					rotZ=currentPoly+(-primitive[8]+((rotToX*fac_farX>>10)+(rotFromX*inv_factor_farX>>10)));
				}
				else {
					rotX=currentPoly+(primitive[2]+((rotToX*factor_nearX>>10)+(rotFromX*inv_factor_nearX>>10)));
					rotY=currentPoly+(primitive[5]+((rotToX*factor_midX>>10)+(rotFromX*inv_factor_midX>>10)));
					rotZ=currentPoly+(primitive[8]+((rotToX*fac_farX>>10)+(rotFromX*inv_factor_farX>>10)));
				}

				int rotZ1=primitive[4]+((rotToZ*factor_nearX>>10)+(rotFromZ*inv_factor_nearX>>10));
				int rotZ2=primitive[7]+((rotToZ*factor_midX>>10)+(rotFromZ*inv_factor_midX>>10));
				int rotZ3=primitive[10]+((rotToZ*fac_farX>>10)+(rotFromZ*inv_factor_farX>>10));
				int rotZ4=primitive[10]+((rotToZ*factor_nearX>>10)+(rotFromZ*inv_factor_nearX>>10));

				short primMode=primitive[1];
				int brightColor=currentColor;
				// Depth 12288 is the far limit and is also the denominator base for the depth cue
				// below.
				if(
						(midZ_Id>12288 && nearZ_Id>12288 && farZ_Id>12288)||
						(midZ_Id<=10 && nearZ_Id<=10 && farZ_Id<=10)
				)continue;
				if((primMode&0x100)!=0 && (midZ_Id>9216 && nearZ_Id>9216 && farZ_Id>9216))
					continue;
				// drawn through the sprite cache instead of as a filled triangle
				if((primMode&0x1000)!=0){
					if(midZ_Id<10)midZ_Id=10;
					if(farZ_Id<10){
						rotY=rotX+(((rotY-rotX)<<12)/(nearZ_Id-midZ_Id)*(10-midZ_Id)>>12);
						nearZ_Id=10;
						farZ_Id=10;
					}

					if(nearZ_Id>=10){
						int x1=centerX+rotX*focalLength/midZ_Id;
						int y1=centerY-rotZ1*focalLength/midZ_Id;
						int x2=centerX+rotY*focalLength/nearZ_Id;
						int y2=centerY-rotZ2*focalLength/nearZ_Id;
						int y3=centerY-rotZ3*focalLength/farZ_Id;
						int y4=centerY-rotZ4*focalLength/midZ_Id;

						// Mirrored quads arrive with their x order reversed, so their corners are
						// swapped into left-to-right order. Unmirrored quads that come out
						// reversed are dropped.
						if(x1>x2){
							if(!cull_left)continue;
							int tmp=x1; x1=x2; x2=tmp;
							tmp=y1; y1=y2; y2=tmp;
							tmp=y3; y3=y4; y4=tmp;
						}
						else if(x1<x1 && cull_left)continue;

						SpriteCache.beginBatch(brightColor>> 8&0xff);
						SpriteCache.drawWarped(brightColor&0xff, 0, x1, x2, y1, y2, y3, y4,
								cull_right ? 1 : 0, true );
						SpriteCache.endBatch();
					}
				} else {
					//depth cue (on polygons only)
					int dr=0;
					if(midZ_Id>baseAngle)
						dr=((midZ_Id-baseAngle)<<8)/(12288-baseAngle);

					if(dr!=0){
						int frameOff=(rotX+rotY+rotZ)/3;
						if((primMode&0x200)!=0){
							int light=getLight(cameraOffsetX,frameOff,layoutX);
							brightColor=blendColor(light,brightColor,dr);
						}
						else {
							int lightColor=getLightColor(cameraOffsetX,frameOff);
							brightColor=blendColor(lightColor,brightColor,dr);
						}
					}

					GameCanvas.graphics.setColor(brightColor);
					// Near-plane clipping. When two vertices are in front of depth 10, both slide
					// along their edges toward the third vertex until they reach depth 10, and the
					// triangle stays a triangle.
					if(midZ_Id<10 && nearZ_Id<10){
						int dx1=rotX-rotZ;
						int dx2=rotY-rotZ;
						int dz1=midZ_Id-farZ_Id;
						int dz2=nearZ_Id-farZ_Id;
						int dy1=rotZ1-rotZ3;
						int dy2=rotZ2-rotZ3;
						int cut=10-farZ_Id;
						// The slope is taken in 12-bit fixed point so the integer division keeps
						// precision. For example, with the kept vertex at x=0, z=24 and the
						// clipped one at x=100, z=4: (100<<12)/-20 = -20480, times cut -14 =
						// 286720, and >>12 gives 70. That matches 0.7 of the way along the edge.
						rotX=rotZ+((dx1<<12)/dz1*cut>>12);
						rotY=rotZ+((dx2<<12)/dz2*cut>>12);
						rotZ1=rotZ3+((dy1<<12)/dz1*cut>>12);
						rotZ2=rotZ3+((dy2<<12)/dz2*cut>>12);
						midZ_Id=10;
						nearZ_Id=10;
					}
					else if(nearZ_Id<10 && farZ_Id<10){
						int dx1=rotY-rotX;
						int dx2=rotZ-rotX;
						int dz1=nearZ_Id-midZ_Id;
						int dz2=farZ_Id-midZ_Id;
						int dy1=rotZ2-rotZ1;
						int dy2=rotZ3-rotZ1;
						int cut=10-midZ_Id;
						rotY=rotX+((dx1<<12)/dz1*cut>>12);
						rotZ=rotX+((dx2<<12)/dz2*cut>>12);
						rotZ2=rotZ1+((dy1<<12)/dz1*cut>>12);
						rotZ3=rotZ1+((dy2<<12)/dz2*cut>>12);
						nearZ_Id=10;
						farZ_Id=10;
					}
					else if(midZ_Id<10 && farZ_Id<10){
						int dx1=rotX-rotY;
						int dx2=rotZ-rotY;
						int dz1=midZ_Id-nearZ_Id;
						int dz2=farZ_Id-nearZ_Id;
						int dy1=rotZ1-rotZ2;
						int dy2=rotZ3-rotZ2;
						int cut=10-nearZ_Id;
						rotX=rotY+((dx1<<12)/dz1*cut>>12);
						rotZ=rotY+((dx2<<12)/dz2*cut>>12);
						rotZ1=rotZ2+((dy1<<12)/dz1*cut>>12);
						rotZ3=rotZ2+((dy2<<12)/dz2*cut>>12);
						midZ_Id=10;
						farZ_Id=10;
					}
					else if(midZ_Id<10){
						int dx1=rotY-rotX;
						int dx2=rotZ-rotX;
						int dz1=nearZ_Id-midZ_Id;
						int dz2=farZ_Id-midZ_Id;
						int dy1=rotZ2-rotZ1;
						int dy2=rotZ3-rotZ1;
						int cut=10-midZ_Id;
						int clipX1=rotX+((dx1<<12)/dz1*cut>>12);
						int clipY1=rotZ1+((dy1<<12)/dz1*cut>>12);
						int sx1=centerX+clipX1*focalLength/10;
						int sy1=centerY-clipY1*focalLength/10;
						int sx2=centerX+rotY*focalLength/nearZ_Id;
						int sy2=centerY-rotZ2*focalLength/nearZ_Id;
						int sx3=centerX+rotZ*focalLength/farZ_Id;
						int sy3=centerY-rotZ3*focalLength/farZ_Id;
						drawTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
						int clipX2=rotX+((dx2<<12)/dz2*cut>>12);
						int clipY2=rotZ1+((dy2<<12)/dz2*cut>>12);
						drawTriangle(sx1, sy1, sx3, sy3,
								centerX+clipX2*focalLength/10, centerY-clipY2*focalLength/10);
						continue;
					}
					else if(nearZ_Id<10){
						int dx1=rotX-rotY;
						int dx2=rotZ-rotY;
						int dz1=midZ_Id-nearZ_Id;
						int dz2=farZ_Id-nearZ_Id;
						int dy1=rotZ1-rotZ2;
						int dy2=rotZ3-rotZ2;
						int cut=10-nearZ_Id;
						int clipX1=rotY+((dx2<<12)/dz2*cut>>12);
						int clipY1=rotZ2+((dy2<<12)/dz2*cut>>12);
						int sx1=centerX+rotX*focalLength/midZ_Id;
						int sy1=centerY-rotZ1*focalLength/midZ_Id;
						int sx2=centerX+clipX1*focalLength/10;
						int sy2=centerY-clipY1*focalLength/10;
						drawTriangle(sx1, sy1, sx2, sy2,
								centerX+rotZ*focalLength/farZ_Id, centerY-rotZ3*focalLength/farZ_Id);
						int clipX2=rotY+((dx1<<12)/dz1*cut>>12);
						int clipY2=rotZ2+((dy1<<12)/dz1*cut>>12);
						drawTriangle(sx1, sy1,
								centerX+clipX2*focalLength/10, centerY-clipY2*focalLength/10,
								sx2, sy2);
						continue;
					}
					else if(farZ_Id<10){
						int dx1=rotX-rotZ;
						int dx2=rotY-rotZ;
						int dz1=midZ_Id-farZ_Id;
						int dz2=nearZ_Id-farZ_Id;
						int dy1=rotZ1-rotZ3;
						int dy2=rotZ2-rotZ3;
						int cut=10-farZ_Id;
						int clipX1=rotZ+((dx1<<12)/dz1*cut>>12);
						int clipY1=rotZ3+((dy1<<12)/dz1*cut>>12);
						int sx1=centerX+rotX*focalLength/midZ_Id;
						int sy1=centerY-rotZ1*focalLength/midZ_Id;
						int sx2=centerX+rotY*focalLength/nearZ_Id;
						int sy2=centerY-rotZ2*focalLength/nearZ_Id;
						int sx3=centerX+clipX1*focalLength/10;
						int sy3=centerY-clipY1*focalLength/10;
						drawTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
						int clipX2=rotZ+((dx2<<12)/dz2*cut>>12);
						int clipY2=rotZ3+((dy2<<12)/dz2*cut>>12);
						drawTriangle(sx3, sy3, sx2, sy2,
								centerX+clipX2*focalLength/10, centerY-clipY2*focalLength/10);
						continue;
					}
					drawTriangle(centerX+ rotX* focalLength /midZ_Id, centerY-rotZ1* focalLength /midZ_Id,
							centerX+ rotY* focalLength /nearZ_Id, centerY-rotZ2* focalLength /nearZ_Id,
							centerX+ rotZ* focalLength /farZ_Id, centerY-rotZ3* focalLength /farZ_Id	);

				}
			}
			else if(primitive[0]==1){
				if((primitive[8]==2 && iFrameIndex>=11) || (primitive[8]==3 && iFrameIndex>=7) || (primitive[8]==4 && iFrameIndex<11))
					continue;
				int factor_midX=primitive[3];
				int factor_farX=primitive[6];
				int inv_factor_midX=1024-factor_midX;
				int inv_factor_farX=1024-factor_farX;
				int midZ_Id=(rotToY*factor_midX>>10)+(rotFromY*inv_factor_midX>>10);
				if(midZ_Id<10)
					continue;

				int nearZ_Id=(rotToY*factor_farX>>10)+(rotFromY*inv_factor_farX>>10);
				int currentPoly;
				if(iX!=0) currentPoly=frameWidth+iX;
				else currentPoly=cull_left? buildX[iFrameIndex]: buildY[iFrameIndex];

				int rot_farX;
				int rot_nearX;
				if(cull_left){
					rot_farX=currentPoly+(-primitive[2]+((rotToX*factor_midX>>10)+(rotFromX*inv_factor_midX>>10)));
					rot_nearX=currentPoly+(-primitive[5]+((rotToX*factor_farX>>10)+(rotFromX*inv_factor_farX>>10)));
				}
				else{
					rot_farX=currentPoly+(primitive[2]+((rotToX*factor_midX>>10)+(rotFromX*inv_factor_midX>>10)));
					rot_nearX=currentPoly+(primitive[5]+((rotToX*factor_farX>>10)+(rotFromX*inv_factor_farX>>10)));
				}
				int rot_farY=primitive[4]+((rotToZ*factor_midX>>10)+(rotFromZ*inv_factor_midX>>10));
				int rot_nearY=primitive[7]+((rotToZ*factor_farX>>10)+(rotFromZ*inv_factor_farX>>10));
				int rotX1=centerX+rot_farX*focalLength/midZ_Id;
				int rotX2=centerX+rot_nearX*focalLength/nearZ_Id;
				int rotY1=centerY-rot_farY*focalLength/midZ_Id;
				int rotY2=centerY-rot_nearY*focalLength/nearZ_Id;

				// A line that projects to a single point is skipped. The ends are then sorted so
				// drawClipped always gets a non-negative width and height.
				if(rotX1==rotX2 && rotY1==rotY2)
					continue;
				if(rotX1>rotX2){
					int tmp=rotX2; rotX2=rotX1; rotX1=tmp;
				}
				if(rotY1>rotY2){
					int tmp=rotY2; rotY2=rotY1; rotY1=tmp;
				}
				int brightColor=0;
				if(midZ_Id>baseAngle){
					brightColor=((midZ_Id-baseAngle)<<8)/(12288-baseAngle);
				}
				if(brightColor!=0){
					int lightColor=baseColor;
					if(edgeMode==1)
						lightColor=getLightColor(cameraOffsetX,(rotX1+rotX2)/2);

					// The cued color is written back into currentColor. Later primitives before
					// the next color record start from this cued value.
					currentColor=blendColor(lightColor,currentColor,brightColor);
				}
				GameCanvas.graphics.setColor(currentColor);
				drawClipped(rotX1,rotY1,rotX2-rotX1,rotY2-rotY1);
			}
			else if(primitive[0]==3){
				if((primitive[8]==2 && iFrameIndex>=11) || (primitive[8]==3 && iFrameIndex>=7) || (primitive[8]==4 && iFrameIndex<11))
					continue;
				int factor_s2= primitive[3];
				int factor_midX=primitive[6];
				int inv_factor_s2=1024-factor_s2;
				int inv_factor_midX=1024-factor_midX;
				int midZ_Id=(rotToY*factor_s2>>10)+(rotFromY*inv_factor_s2>>10);
				int nearZ_Id=(rotToY*factor_midX>>10)+(rotFromY*inv_factor_midX>>10);
				if(midZ_Id<10 && nearZ_Id<10)
					continue;
				int currentPoly;
				if(iX!=0) currentPoly=frameWidth+iX;
				else currentPoly=cull_left? buildX[iFrameIndex]: buildY[iFrameIndex];
				int rot_farY=primitive[4]+((rotToZ*factor_s2>>10)+(rotFromZ*inv_factor_s2>>10));
				int rot_farX=primitive[7]+((rotToZ*factor_midX>>10)+(rotFromZ*inv_factor_midX>>10));
				int rot_nearX;
				int rot_nearY;

				if(cull_left){
					rot_nearX=currentPoly+(-primitive[2]+((rotToX*factor_s2>>10)+(rotFromX*inv_factor_s2>>10)));
					rot_nearY=currentPoly+(-primitive[5]+((rotToX*factor_midX>>10)+(rotFromX*inv_factor_midX>>10)));
				}
				else{
					rot_nearX=currentPoly+(primitive[2]+((rotToX*factor_s2>>10)+(rotFromX*inv_factor_s2>>10)));
					rot_nearY=currentPoly+(primitive[5]+((rotToX*factor_midX>>10)+(rotFromX*inv_factor_midX>>10)));
				}
				// Only one edge of the rectangle can cross depth 10. Its behind-plane corner is
				// moved to depth 10 by linear interpolation, truncated by integer division.
				if(midZ_Id<10){
					int dr=(nearZ_Id-10);
					int d=(nearZ_Id-midZ_Id);
					rot_nearX=(rot_nearY-(rot_nearY-rot_nearX)*dr/d);
					rot_farY=(rot_farX-(rot_farX-rot_farY)*dr/d);
					midZ_Id=10;
				}
				else if(nearZ_Id<10){
					int dr=midZ_Id-10;
					int d=(midZ_Id-nearZ_Id);
					rot_nearY=(rot_nearX-(rot_nearX-rot_nearY)*dr/d);
					rot_farX=(rot_farY-(rot_farY-rot_farX)*dr/d);
					nearZ_Id=10;
				}
				int xmin=centerX+rot_nearX*focalLength/midZ_Id;
				int xmax=centerX+rot_nearY*focalLength/nearZ_Id;
				int ymin=centerY-rot_farY*focalLength/midZ_Id;
				int ymax=centerY-rot_farX*focalLength/nearZ_Id;
				if(xmin==xmax && ymin==ymax)
					continue;
				int brightColor=0;
				if(midZ_Id>baseAngle)
					brightColor=((midZ_Id-baseAngle)<<8)/(12288-baseAngle);
				if(brightColor!=0){
					int lightColor=baseColor;
					if(edgeMode==1)
						lightColor=getLightColor(cameraOffsetX,(xmin+xmax)/2);
					currentColor=blendColor(lightColor,currentColor,brightColor);
				}
				GameCanvas.graphics.setColor(currentColor);
				// fillRect takes two corners here, not a width and height.
				GameCanvas.fillRect(xmin,ymin,xmax,ymax);
			} else if(primitive[0]==6){			//Text
				if((primitive[9]==2 && iFrameIndex>=11) || (primitive[9]==3 && iFrameIndex>=7) || (primitive[9]==4 && iFrameIndex<11))
					continue;

				int factor_nearX=primitive[3];
				int factor_farX=primitive[6];
				int rotZ3=segmentDepthZ[iFrameIndex]+factor_nearX;
				if(rotZ3<10)
					continue;
				int index=primitive[8]&0xff;
				int rotX;
				int rot_farX;
				if(cull_left){
					rotX=(iX!=0? frameWidth+iX: buildX[iFrameIndex])-primitive[2]+(rotToX*factor_nearX/1024+rotFromX*(1024-factor_nearX)/1024);
					rot_farX=(iX!=0? frameWidth+iX: buildX[iFrameIndex])-primitive[5]+(rotToX*factor_farX/1024+rotFromX*(1024-factor_farX)/1024);
				}
				else{
					rotX=(iX!=0? frameWidth+iX: buildY[iFrameIndex])+primitive[2]+(rotToX*factor_nearX/1024+rotFromX*(1024-factor_nearX)/1024);
					rot_farX=(iX!=0? frameWidth+iX: buildY[iFrameIndex])+primitive[5]+(rotToX*factor_farX/1024+rotFromX*(1024-factor_farX)/1024);
				}
				int rotZ1=rotToZ*factor_nearX/1024+rotFromZ*(1024-factor_nearX)/1024;
				// The projection scale is in 12-bit fixed point. For example, focalLength 256 at
				// depth 512 gives 2048, which is a scale of 0.5.
				int scale=(focalLength<<12)/rotZ3;
				int tw= Math.abs(rot_farX-rotX)*scale;
				int x1=centerX+(rotX*scale>>12);
				int x2=centerX+(rot_farX*scale>>12);
				int y1=centerY-GameCanvas.fromFixed(rotZ1*scale);

				if(primitive[10]!=0){
					int align=primitive[11]&0xf;
					int frameCount=primitive[10];
					int textId=GameCanvas.frameCounter% frameCount;// get the frame when play countdown
					if(align==1 && sceneId==46 && loopCount<3)
						textId=0;
					else if(align==1 && sceneId!=46)
						textId=frameCount-1;
					else if(align==1){ //play time countdown
						// In this mode the frame count becomes 4001 and the frame index counts
						// down from 4000 by countdown+tickBase.
						frameCount=4000;
						textId=4000-(countdown+tickBase);
						frameCount++;
					}

					// tw is projected width times scale. Dividing it by the glyph's scaled width
					// gives the draw scale passed to SpriteCache.
					tw/=SpriteCache.getMetricScaled(index,0,0,GameCanvas.unitScale,true);

					int baseLine=y1-(primitive[4]*scale>>12);
					// When both mirror and flip bits are set, text is anchored at the larger
					// projected x. Otherwise it is anchored at the smaller one.
					if(cull_right && cull_left) x1=Math.max(x1,x2);
					else x1=Math.min(x1, x2);
					SpriteCache.drawAnimated(
							index,0, tw, x1, baseLine,
							cull_right?1:0,
							textId, frameCount, true );
				}
				else{// get the frameID
					int textId=0;
					if((primitive[11]&0xf)==2){	 //not static text
						// The high bits pack accumulator and digit together: (textCode-1)/7 picks
						// the accumulator and (textCode-1)%7+1 picks a digit from 1 to 7.
						int textCode=primitive[11]>>4;
						int value=accumulators[(textCode-1)/7];

						int sub=(textCode-1)%7+1;

						// The value keeps whole units above bit 12 and the fraction below. The
						// fraction is rescaled to 0..998, which only works if unitScale is a power
						// of two, because it is used as a mask. For example, 125.5 units is 514048
						// raw. That gives total 125, which is 2 and 5, and with unitScale 4096 a
						// fraction of 2048*999/4096 = 499.
						int m=(Math.abs(value)&GameCanvas.unitScale-1)*999/GameCanvas.unitScale;
						int total=Math.abs(value)>>12;

						int s_=total/60;
						int sh=total%60;

						switch(sub){
							// Digits 1 to 4 are the tens and units of total/60 and of total%60.
							// Digits 5 to 7 are the hundreds, tens and units of the fraction.
							case 1:{ textId=s_/10;break;}
							case 2:{ textId=s_%10;break;}
							case 3:{ textId=sh/10;break;}
							case 4:{ textId=sh%10;break;}
							case 5:{ textId = m/100; break;}
							case 6:{ textId = (m%100)/10;break;}
							case 7:{ textId = m%10; break;}
							default:
								break;
						}
						textId++; //skip the first character
					}
					tw /=SpriteCache.getMetricScaled(index, textId, 0, GameCanvas.unitScale,true);
					int baseLine=y1-(primitive[4]*scale>>12);
					if(cull_right && cull_left)
						x1=Math.max(x1,x2);
					else
						x1=Math.min(x1, x2);

					SpriteCache.drawFrameEx(index, textId, tw, x1, baseLine, cull_right?1:0, true);
				}
			}
		}
	}
}
