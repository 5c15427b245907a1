// Stand-in for the Rajawali 3D engine's AShaderBase (org.rajawali3d.materials.shaders): the GLSL
// data types and the shader variables a shader declares and assigns in its main().
package org.rajawali3d.materials.shaders;

public abstract class AShaderBase {

    public enum DataType {
        FLOAT("float"), VEC2("vec2"), VEC3("vec3"), VEC4("vec4"), INT("int"), MAT3("mat3"), MAT4("mat4"),
        SAMPLER2D("sampler2D");

        private final String mTypeString;

        DataType(String typeString) {
            mTypeString = typeString;
        }

        public String getTypeString() {
            return mTypeString;
        }
    }

    /** Lines of main() written through ShaderVar.assign. */
    protected final StringBuilder mMainBody = new StringBuilder();

    public class ShaderVar {
        protected final String mName;
        protected final DataType mDataType;

        public ShaderVar(String name, DataType dataType) {
            mName = name;
            mDataType = dataType;
        }

        public String getName() {
            return mName;
        }

        public DataType getDataType() {
            return mDataType;
        }

        /** Writes "this = value;" into main(). */
        public void assign(ShaderVar value) {
            mMainBody.append(mName).append(" = ").append(value.getName()).append(";\n");
        }
    }

    public class RVec2 extends ShaderVar {
        public RVec2(String name) {
            super(name, DataType.VEC2);
        }
    }

    public class RVec3 extends ShaderVar {
        public RVec3(String name) {
            super(name, DataType.VEC3);
        }
    }

    public class RVec4 extends ShaderVar {
        public RVec4(String name) {
            super(name, DataType.VEC4);
        }
    }

    protected ShaderVar getInstanceForDataType(String name, DataType dataType) {
        switch (dataType) {
            case VEC2:
                return new RVec2(name);
            case VEC3:
                return new RVec3(name);
            case VEC4:
                return new RVec4(name);
            // In this stub only the three vector types get their own class, and every other type
            // comes back as a plain ShaderVar, unlike Rajawali, which gives each type its own
            // class such as RFloat or RMat4.
            default:
                return new ShaderVar(name, dataType);
        }
    }
}
