/*
 * Abstract scene node that places its content under a chain of empty nested layer objects and
 * keeps, per drawable holder, one image material and one video material between which textures are
 * switched. The constructors build the chain, and every add, find and remove of children is sent
 * to the deepest layer. Subclasses fill holders and the material arrays in initModel and
 * initMaterial, which buildModel calls once in that order before any texture update can work.
 * Runnables queued from any thread are drained at the start of each render pass, so scene changes
 * happen on the render thread.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import android.util.Log;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerManager;
import com.melsatra.insta360.sdk.render.util.CameraFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public abstract class RenderModel extends Object3D {

    /**
     * Layer count used by the single-argument constructor, which nests three layers.
     */
    private int layerCount = 3;
    public static final int DEFAULT_SEGMENTS_W = 100;
    public static final int DEFAULT_SEGMENTS_H = 50;
    public static final int DEFAULT_RADIUS = 800;

    /**
     * Indexed in parallel with holders: updateTextureCatchException uses the same index i in both
     * material arrays and in holders, so each must be at least holders.length long.
     */
    protected Material[] imageMaterials = null;
    protected Material[] videoMaterials = null;
    protected Object3D[] holders = null;

    protected ATexture curTexture = null;
    protected ATexture secondaryTexture = null;

    protected boolean built = false;
    /**
     * Guarded by synchronizing on the list itself; offerTask fills it and runTasks drains it
     * during render.
     */
    private final LinkedList<Runnable> taskQueue = new LinkedList<>();
    /**
     * Both default to identity; this class only stores and returns them, while subclasses read
     * them when drawing.
     */
    protected Matrix4 preMatrix = new Matrix4();
    protected Matrix4 postMatrix = new Matrix4();

    protected Camera camera;

    protected List<Object3D> layers = new ArrayList<>();

    /**
     * Nests layerCount layers, each the child of the one before; for 3 layers the tree is this,
     * layer0, layer1, layer2, and getLastNode returns layer2.
     */
    public RenderModel(String cameraType) {
        Object3D holder = this;
        for (int i = 0; i < layerCount; i++) {
            Object3D layer = new Object3D();
            if (holder.equals(this)) {
                // super.addChild is required on the first pass because the overridden addChild
                // forwards to getLastNode, which would call layers.get(-1) on the still empty list
                // and throw.
                super.addChild(layer);
            } else {
                holder.addChild(layer);
            }
            layers.add(layer);
            holder = layer;
        }
        camera = CameraFactory.createCamera(cameraType);
    }

    /**
     * layerCount must be at least 1, since getLastNode and every child method read the last entry
     * of layers.
     */
    public RenderModel(String cameraType, int layerCount) {
        this.layerCount = layerCount;
        layers = new ArrayList<>();
        Object3D holder = this;
        for (int i = 0; i < layerCount; i++) {
            Object3D layer = new Object3D();
            if (holder.equals(this)) {
                super.addChild(layer);
            } else {
                holder.addChild(layer);
            }
            layers.add(layer);
            holder = layer;
        }
    }

    public Camera getCamera(){
        return camera;
    }

    public void setPreMatrix(Matrix4 preMatrix) {
        this.preMatrix = preMatrix;
    }

    @Deprecated
    public void setPreMatrixOnGLThread(Insta360PanoRenderer renderer,Matrix4 preMatrix){
        setPreMatrix(preMatrix);
    }

    public Matrix4 getPreMatrix() {
        return preMatrix;
    }

    public void setPostMatrix(Matrix4 postMatrix) {
        this.postMatrix = postMatrix;
    }

    @Deprecated
    public void setPostMatrixOnGLThread(Insta360PanoRenderer renderer,Matrix4 postMatrix){
        setPostMatrix(postMatrix);
    }

    public void setOrientationOnGLThread(Insta360PanoRenderer renderer, final Quaternion orientation){
        setOrientationOnGLThread(renderer,this,orientation);
    }

    /**
     * The change is deferred: with a null renderer it runs on this model's next render, otherwise
     * it goes to the renderer's own queue.
     */
    public void setOrientationOnGLThread(Insta360PanoRenderer renderer,final Object3D target, final Quaternion orientation){
        internalOfferTask(renderer, new Runnable() {
            @Override
            public void run() {
                target.setOrientation(orientation);
            }
        });
    }

    public Matrix4 getPostMatrix() {
        return postMatrix;
    }

    public void switchCamera(Camera camera) {
        this.camera = camera;
    }

    public boolean hasBuild() {
        return this.built;
    }

    private boolean offerTask(Runnable task) {
        synchronized (taskQueue) {
            return taskQueue.offer(task);
        }
    }

    /**
     * True only for the exact same runtime class; subclasses may narrow this further.
     */
    public boolean typeEquals(RenderModel model) {
        if (getClass().equals(model.getClass())) {
            return true;
        }
        return false;
    }

    /**
     * Each task is polled under the lock but run outside it, so a task may queue more work;
     * anything added during the drain also runs in this pass, as the loop stops only when poll
     * returns null.
     */
    private void runTasks() {
        Runnable task;
        while (true) {
            synchronized (taskQueue) {
                task = taskQueue.poll();
            }
            if (task == null)
                break;
            task.run();
        }
    }

    @Override
    public void render(Camera camera, Matrix4 vpMatrix, Matrix4 projMatrix, Matrix4 vMatrix, Material sceneAlternateMaterial) {
        // Tasks run before drawing so that orientation and other queued changes show in the
        // current frame.
        runTasks();
        super.render(camera, vpMatrix, projMatrix, vMatrix, sceneAlternateMaterial);
    }

    public void internalOfferTask(Insta360PanoRenderer renderer, Runnable task) {
        if (renderer == null) {
            offerTask(task);
        } else {
            renderer.internalOfferTask(task);
        }
    }

    public Object3D getLayerAt(int layer) {
        return layers.get(layer);
    }

    /**
     * Tag and name are the same field; the name is set after the child is attached to the deepest
     * layer.
     */
    public void addChildByTag(String tag, Object3D child) {
        getLastNode().addChild(child);
        child.setName(tag);
    }

    public void addChildByName(String name, Object3D child) {
        getLastNode().addChild(child);
        child.setName(name);
    }

    @Override
    public void addChild(Object3D object3D) {
        // Overrides the base method so children land on the deepest layer; their name is reset to
        // empty, so they cannot be found by a tag later.
        getLastNode().addChild(object3D);
        object3D.setName("");
    }

    public Object3D getLastNode() {
        return layers.get(layers.size() - 1);
    }

    public Object3D getChildByTag(String tag) {
        return getLastNode().getChildByName(tag);
    }

    @Override
    public Object3D getChildByName(String name) {
        return getLastNode().getChildByName(name);
    }

    @Override
    public boolean removeChild(Object3D object3D) {
        return getLastNode().removeChild(object3D);
    }

    public boolean removeChild(String tag) {
        Object3D child = getChildByName(tag);
        if (child != null) {
            return getLastNode().removeChild(child);
        }
        return false;
    }

    public abstract void initMaterial(String id, ISource source);

    public abstract void initModel(BasePanoRenderer renderer, ISource source);

    public void onSurfaceSizeChanged(int width, int height) {
    }

    /**
     * initModel must run before initMaterial because subclass materials may read objects it
     * creates; once built is set, later calls do nothing.
     */
    public void buildModel(BasePanoRenderer renderer, ISource source) {
        if (!built) {
            Insta360Log.i("RenderModel","before init model");
            initModel(renderer, source);
            Insta360Log.i("RenderModel","before init material");
            initMaterial(renderer.getId(), source);
            Insta360Log.i("RenderModel","after init material");
            built = true;
        }
    }

    /**
     * Only geometry is built here; since built is then true, a later buildModel will not call
     * initMaterial.
     */
    public void updateModel(BasePanoRenderer renderer, ISource source) {
        if (!built) {
            Log.i("RenderModel", "updateModel initModel");
            initModel(renderer, source);
            Log.i("RenderModel", "updateModel initModele");
            built = true;
        }
    }

    public void updateTexture(ATexture texture) {
        this.updateTexture(texture, null);
    }

    /**
     * A TextureException is logged and dropped, and the previous curTexture stays set if it was
     * thrown before the final assignments.
     */
    public void updateTexture(ATexture texture, ATexture secondaryTexture) {
        try {
            this.updateTextureCatchException(texture, secondaryTexture);
        } catch (ATexture.TextureException e) {
            Log.e("RenderModel", e.getMessage());
        }
    }

    public void updateTextureCatchException(ATexture texture) throws ATexture.TextureException {
        this.updateTextureCatchException(texture, null);
    }

    /**
     * For each holder, both materials are cleared first, then the one matching the texture type
     * (video or image) gets the texture and becomes the holder's material. The secondary texture
     * is renamed in place to uSecondaryTexture so the shader can bind it by that name. holders and
     * the material arrays must already exist, so the model must be built first.
     */
    public void updateTextureCatchException(ATexture texture, ATexture secondaryTexture) throws ATexture.TextureException {
        Insta360Log.i("RenderModel", "updateTexture:" + texture.getTextureName());
        for (int i = 0; i < holders.length; i++) {
            this.videoMaterials[i].clearTexture();
            this.imageMaterials[i].clearTexture();
            Material material = (texture.getTextureType() == ATexture.TextureType.VIDEO_TEXTURE) ? this.videoMaterials[i] : this.imageMaterials[i];
            material.addTexture(texture);
            if (secondaryTexture != null) {
                secondaryTexture.setTextureName("uSecondaryTexture");
                material.addTexture(secondaryTexture);
            }
            holders[i].setMaterial(material);
        }
        curTexture = texture;
        this.secondaryTexture = secondaryTexture;
    }

    public ATexture getCurTexture() {
        return curTexture;
    }

    public Object3D[] getHolders() {
        return holders;
    }

    public void deInit() {}

    /**
     * Defaults below return null or false; subclasses override them when they support stickers, 3D
     * models or screen projection.
     */
    public StickerManager getStickerManager() {
        return null;
    }

    public boolean is3DModel(){
        return false;
    }

    public Stack<Vector3> screenPointTo3D(double x, double y, int[] viewport) {
        return null;
    }

    public double[] object3DToScreenPoint(Vector3 SPos, int[] viewport, Matrix4 mMatrix) {
        return null;
    }
}
