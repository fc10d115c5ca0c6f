/*
 * Builds and grows clay-kingdom settlements from fixed block plans. Each builder returns an
 * ordered map from position to block state, apply() writes it into the level, and lot(), surface()
 * and naturalGround() decide where a plan may go. Founding and growth record each building's
 * entrance in the town's places map and join it to the kingdom core with connect(). Growth adds at
 * most one building per call; a lot that cannot be placed is stored as a "growth:" entry in
 * protectedLots so it is not tried again. routine() reads the same places map to choose a
 * soldier's destination from job and time.
 */
package de.obdazo.mods.claysoldiers.world;

import de.obdazo.mods.claysoldiers.block.entity.SiegeEngineBlockEntity;
import de.obdazo.mods.claysoldiers.config.ModConfig;
import de.obdazo.mods.claysoldiers.data.BuildingKind;
import de.obdazo.mods.claysoldiers.data.ClayFactionType;
import de.obdazo.mods.claysoldiers.data.KingdomJob;
import de.obdazo.mods.claysoldiers.data.TeamType;
import de.obdazo.mods.claysoldiers.data.WorldSiteType;
import de.obdazo.mods.claysoldiers.entity.ClayBuildingEntity;
import de.obdazo.mods.claysoldiers.entity.ClaySoldierEntity;
import de.obdazo.mods.claysoldiers.entity.VillageLifeEntity;
import de.obdazo.mods.claysoldiers.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

// Shared deterministic architecture for current settlements and legacy plazas.
public final class VillageArchitecture {
    /**
     * Only static members are offered, so instances are never needed.
     */
    private VillageArchitecture() {}

    // Placement rules
    public static boolean naturalGround(BlockState s) {
        // Ground is natural when it carries either of the two block tags or is one of three listed
        // blocks. The lot, path, bridge and pile checks below all rely on this test.
        return s.m_204336_(BlockTags.f_144274_) || s.m_204336_(BlockTags.f_13029_) || s.m_60713_(net.minecraft.world.level.block.Blocks.f_49994_) || s.m_60713_(net.minecraft.world.level.block.Blocks.f_50069_) || s.m_60713_(net.minecraft.world.level.block.Blocks.f_50127_);
    }
    /**
     * The result keeps p's x and z and takes y from the MOTION_BLOCKING_NO_LEAVES heightmap of
     * that column. Callers treat the cell below it as the ground. It is null when the m_46805_
     * check on p fails, and every caller here handles that null.
     */
    public static BlockPos surface(ServerLevel l, BlockPos p) { return l.m_46805_(p) ? new BlockPos(p.m_123341_(), l.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.m_123341_(), p.m_123343_()), p.m_123343_()) : null; }
    /**
     * Returns the origin raised to the highest surface among the w by d columns, or null if any
     * rule fails. Example: surfaces at 64 and 65 give an origin at y 65, while 64 and 66 reject
     * the lot.
     */
    public static BlockPos lot(ServerLevel l, BlockPos origin, int w, int d) {
        // Opposite extremes let the first column set both the minimum and the maximum.
        int y0 = Integer.MAX_VALUE, y1 = Integer.MIN_VALUE;
        // Each column needs a surface within 3 blocks of origin's y, and its ground must pass
        // naturalGround, have an empty fluid state and hold no block entity. One failing column
        // rejects the lot at once.
        for(int x=0;x<w;x++) for(int z=0;z<d;z++) { BlockPos s = surface(l, origin.m_7918_(x,0,z)); if(s==null||Math.abs(s.m_123342_()-origin.m_123342_())>3||!l.m_6425_(s.m_7495_()).m_76178_()||!naturalGround(l.m_8055_(s.m_7495_()))||l.m_7702_(s.m_7495_())!=null) return null; y0=Math.min(y0,s.m_123342_()); y1=Math.max(y1,s.m_123342_()); }
        // A spread of at most one keeps the raised floor no more than one block above any column.
        // The second test keeps the five-layer build volume below the m_151558_ bound.
        if(y1-y0>1||y1+5>=l.m_151558_()) return null;
        BlockPos o=new BlockPos(origin.m_123341_(),y1,origin.m_123343_());
        // Every cell of the w by d by 5 volume needs an empty fluid state and no block entity, and
        // must pass the m_60795_ or the m_247087_ check.
        for(int x=0;x<w;x++) for(int z=0;z<d;z++) for(int y=0;y<5;y++) { BlockPos p=o.m_7918_(x,y,z); BlockState s=l.m_8055_(p); if(!l.m_6425_(p).m_76178_()||!s.m_60795_()&&!s.m_247087_()||l.m_7702_(p)!=null) return null; }
        // A lot is refused while any living entity passing m_6084_ stands inside the volume.
        if(!l.m_6443_(LivingEntity.class,new AABB(o,o.m_7918_(w,5,d)),e->e.m_6084_()).isEmpty()) return null;
        // The box is grown by a quarter block so that building entities touching the edge also
        // block the lot.
        if(!l.m_45976_(ClayBuildingEntity.class,new AABB(o,o.m_7918_(w,5,d)).m_82400_(.25)).isEmpty()) return null;
        return o;
    }

    // Biome identity: same coords always select the same style.
    public static String identity(ServerLevel l, BlockPos p) { String id=l.m_204166_(p).m_203543_().map(k->k.m_135782_().m_135815_()).orElse(""); for(int x=-20;x<=20;x+=4) for(int z=-20;z<=20;z+=4){BlockPos s=surface(l,p.m_7918_(x,0,z)); if(s!=null&&Math.abs(s.m_123342_()-p.m_123342_())<=3&&l.m_6425_(s.m_7495_()).m_205070_(FluidTags.f_13131_))return "fishing";} if(id.contains("forest")||id.contains("taiga")||id.contains("jungle"))return "woodland"; if(id.contains("peak")||id.contains("hill")||id.contains("badlands"))return "fortified"; return Math.floorMod(p.m_121878_(),3)==0?"trading":"farming"; }
    /**
     * wood(), stairs() and slab() each pick one block for "woodland" and another for every other
     * style.
     */
    private static net.minecraft.world.level.block.Block wood(String s) { return s.equals("woodland") ? net.minecraft.world.level.block.Blocks.f_50741_ : net.minecraft.world.level.block.Blocks.f_50705_; }
    private static net.minecraft.world.level.block.Block stairs(String s) { return s.equals("woodland") ? net.minecraft.world.level.block.Blocks.f_50269_ : net.minecraft.world.level.block.Blocks.f_50086_; }
    private static net.minecraft.world.level.block.Block slab(String s) { return s.equals("woodland") ? net.minecraft.world.level.block.Blocks.f_50399_ : net.minecraft.world.level.block.Blocks.f_50398_; }
    /**
     * The tests run in the order fortified, fishing, woodland, so trading, farming and any unknown
     * style share the last wall block.
     */
    private static net.minecraft.world.level.block.Block wall(String s) { return s.equals("fortified") ? net.minecraft.world.level.block.Blocks.f_50222_ : s.equals("fishing") ? net.minecraft.world.level.block.Blocks.f_50287_ : s.equals("woodland") ? net.minecraft.world.level.block.Blocks.f_220844_ : net.minecraft.world.level.block.Blocks.f_50352_; }
    /**
     * LIGHTBLUE and LIGHTBLUEGLASS share one colour name, COAL and BLACKGLASS share another,
     * REDSTONE has its own, and every other team uses its id(). The carpet with that name is
     * looked up in the block registry, and f_50344_ replaces the result when the lookup returns
     * f_50016_. house() and plaza() derive wool and banner ids from the registry path of whatever
     * this returns.
     */
    private static net.minecraft.world.level.block.Block cloth(TeamType t) { String c = switch(t){case LIGHTBLUE,LIGHTBLUEGLASS->"light_blue";case COAL,BLACKGLASS->"black";case REDSTONE->"red";default->t.id();}; net.minecraft.world.level.block.Block b=net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft",c+"_carpet")); return b==net.minecraft.world.level.block.Blocks.f_50016_?net.minecraft.world.level.block.Blocks.f_50344_:b; }
    /**
     * A later put for the same position replaces the state, but the LinkedHashMap keeps that
     * position's first insertion slot. apply() therefore writes cells in the order they were first
     * touched.
     */
    private static void put(Map<BlockPos,BlockState>p,BlockPos o,int x,int y,int z,net.minecraft.world.level.block.Block b){p.put(o.m_7918_(x,y,z),b.m_49966_());}

    // Five-by-five house or tent plan; non-tent woodland cottages become mushroom houses.
    public static Map<BlockPos,BlockState> house(BlockPos o,String style,TeamType team,String kind,boolean tent) {
        // o is the floor-level corner: layer y=-1 is the floor and y=0..4 is the 5 by 5 volume. A
        // woodland cottage that is not a tent returns mushroomHouse and ignores kind. Each plan
        // first clears all 125 volume cells, so later puts only overwrite them and applying a plan
        // also empties the volume.
        if(!tent && kind.equals("cottage") && style.equals("woodland")) return mushroomHouse(o,team);
        Map<BlockPos,BlockState>p=new LinkedHashMap<>();
        // floor and cleared interior
        for(int x=0;x<5;x++)for(int z=0;z<5;z++){put(p,o,x,-1,z,wood(style)); for(int y=0;y<5;y++)put(p,o,x,y,z,net.minecraft.world.level.block.Blocks.f_50016_);}
        // Each tent column gets one block at height 2-|x-2|, which gives 0,1,2,1,0 across the x
        // axis. The x=2 ridge uses f_50041_ and the sides use f_50102_. The front cells at x=2,
        // heights 0 and 1, are then cleared as the opening. foundLegacy snapshots exactly the
        // positions of this plan.
        if(tent){for(int z=0;z<5;z++)for(int x=0;x<5;x++){int y=2-Math.abs(x-2);put(p,o,x,y,z,x==2?net.minecraft.world.level.block.Blocks.f_50041_:net.minecraft.world.level.block.Blocks.f_50102_);} put(p,o,2,0,0,net.minecraft.world.level.block.Blocks.f_50016_);put(p,o,2,1,0,net.minecraft.world.level.block.Blocks.f_50016_);p.put(o.m_7918_(1,0,3),
            net.minecraft.world.level.block.Blocks.f_50398_.m_49966_().m_61124_(SlabBlock.f_56353_,SlabType.TOP)); put(p,o,1,1,3,cloth(team)); put(p,o,3,0,3,net.minecraft.world.level.block.Blocks.f_50618_); return p;}
        // Bakery, inn and storehouse have their own roof stairs and ridge slab; every other kind
        // follows the style.
        net.minecraft.world.level.block.Block eaveStairs = kind.equals("bakery") ? net.minecraft.world.level.block.Blocks.f_50193_ : kind.equals("inn") ? net.minecraft.world.level.block.Blocks.f_50373_ : kind.equals("storehouse") ? net.minecraft.world.level.block.Blocks.f_50269_ : stairs(style);
        net.minecraft.world.level.block.Block ridgeSlab = kind.equals("bakery") ? net.minecraft.world.level.block.Blocks.f_50410_ : kind.equals("inn") ? net.minecraft.world.level.block.Blocks.f_50403_ : kind.equals("storehouse") ? net.minecraft.world.level.block.Blocks.f_50399_ : slab(style);
        for(int x=0;x<5;x++)for(int z=0;z<5;z++){
            // The 16 edge cells at y=0 get the style wall first, and the next line overwrites the
            // four corners with f_50010_.
            if(x==0||x==4||z==0||z==4)put(p,o,x,0,z,wall(style));
            if((x==0||x==4)&&(z==0||z==4))put(p,o,x,0,z,net.minecraft.world.level.block.Blocks.f_50010_);
            // The roof sits at y=1+roof: height 1 at x=0 and x=4, 2 at x=1 and x=3, and 3 at the
            // x=2 ridge slab. Stairs face EAST on the x<2 side and WEST on the x>2 side.
            int roof=2-Math.abs(x-2);
            if(x==2)put(p,o,x,1+roof,z,ridgeSlab); else p.put(o.m_7918_(x,1+roof,z),eaveStairs.m_49966_().m_61124_(net.minecraft.world.level.block.StairBlock.f_56841_,x<2?net.minecraft.core.Direction.EAST:net.minecraft.core.Direction.WEST));
        }
        // Entrance gap, upper wall infill and openings on each side.
        put(p,o,2,0,0,net.minecraft.world.level.block.Blocks.f_50016_); for(int x=1;x<=3;x++)put(p,o,x,1,4,wall(style)); put(p,o,1,1,0,wall(style)); put(p,o,3,1,0,wall(style));
        // f_50216_ goes at height 2 in the front and back gables, and f_50185_ replaces the middle
        // cell of both side walls at y=0.
        put(p,o,2,2,0,net.minecraft.world.level.block.Blocks.f_50216_); put(p,o,2,2,4,net.minecraft.world.level.block.Blocks.f_50216_); put(p,o,0,0,2,net.minecraft.world.level.block.Blocks.f_50185_); put(p,o,4,0,2,net.minecraft.world.level.block.Blocks.f_50185_);
        // Front fixtures, team wool above the door, slab with carpet, and a kind-specific station.
        put(p,o,1,0,0,net.minecraft.world.level.block.Blocks.f_50232_); put(p,o,3,0,0,net.minecraft.world.level.block.Blocks.f_50233_); String woolPath = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(cloth(team)).m_135815_().replace("_carpet","_wool"); put(p,o,2,1,0,net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft",woolPath))); p.put(o.m_7918_(1,0,3),net.minecraft.world.level.block.Blocks.f_50398_.m_49966_().m_61124_(SlabBlock.f_56353_,SlabType.TOP)); put(p,o,1,1,3,cloth(team));
        // cottage and any unlisted kind use f_271197_ as the station at (3,0,3).
        net.minecraft.world.level.block.Block inside=switch(kind){case "bakery"->net.minecraft.world.level.block.Blocks.f_50619_;case "workshop"->net.minecraft.world.level.block.Blocks.f_50091_;case "storehouse"->net.minecraft.world.level.block.Blocks.f_50618_;case "inn"->net.minecraft.world.level.block.Blocks.f_50348_;default->net.minecraft.world.level.block.Blocks.f_271197_;};
        // Bakery and inn add an f_50076_ stack topped by f_50683_ in the x=4 wall at z=3. Its
        // lowest block replaces the x=4 roof stair at height 1.
        put(p,o,3,0,3,inside); if(kind.equals("bakery")||kind.equals("inn")){put(p,o,4,1,3,net.minecraft.world.level.block.Blocks.f_50076_);put(p,o,4,2,3,net.minecraft.world.level.block.Blocks.f_50076_);put(p,o,4,3,3,net.minecraft.world.level.block.Blocks.f_50683_);}
        // Workshop gets a second block beside the station and one in the back-left corner.
        // Storehouse gets a second f_50618_ and an f_50335_ on the far side.
        if(kind.equals("workshop")){put(p,o,3,0,2,net.minecraft.world.level.block.Blocks.f_50679_);put(p,o,0,0,4,net.minecraft.world.level.block.Blocks.f_49999_);}
        if(kind.equals("storehouse")){put(p,o,3,0,2,net.minecraft.world.level.block.Blocks.f_50618_);put(p,o,1,0,2,net.minecraft.world.level.block.Blocks.f_50335_);} return p;}
    /**
     * The first pass sets every state with flag 2. The second pass runs only after the whole plan
     * is in place and calls m_46672_ for each position whose state fails m_60795_, so those calls
     * see the finished structure rather than a half-written one.
     */
    private static void apply(ServerLevel l, Map<BlockPos,BlockState>p){p.forEach((b,s)->l.m_7731_(b,s,2)); p.forEach((b,s)->{if(!s.m_60795_())l.m_46672_(b,s.m_60734_());});}

    // Woodland cottage built as a mushroom house.
    public static Map<BlockPos,BlockState>mushroomHouse(BlockPos o,TeamType t){Map<BlockPos,BlockState>p=new LinkedHashMap<>();for(int x=0;x<5;x++)for(int z=0;z<5;z++){put(p,o,x,-1,z,net.minecraft.world.level.block.Blocks.f_50705_);for(int y=0;y<5;y++)put(p,o,x,y,z,net.minecraft.world.level.block.Blocks.f_50016_);
        // The 8 edge cells of the inner 3 by 3 ring become f_50182_ walls at heights 0 and 1. The
        // continue skips the four outer corners, so the f_50181_ cap covers 21 cells at height 2
        // and the inner 3 by 3 at height 3.
        if(x>=1&&x<=3&&z>=1&&z<=3&&(x==1||x==3||z==1||z==3)){put(p,o,x,0,z,net.minecraft.world.level.block.Blocks.f_50182_);put(p,o,x,1,z,net.minecraft.world.level.block.Blocks.f_50182_);} if((x==0||x==4)&&(z==0||z==4))continue;put(p,o,x,2,z,net.minecraft.world.level.block.Blocks.f_50181_); if(x>=1&&x<=3&&z>=1&&z<=3)put(p,o,x,3,z,net.minecraft.world.level.block.Blocks.f_50181_);}
        // The door is cut into the ring wall at (2,0..1,1). Four cap cells are swapped for
        // f_50542_, the inside gets f_50618_ and a top slab with team carpet, and f_50245_ stands
        // on the outer corner (4,0,0).
        put(p,o,2,0,1,net.minecraft.world.level.block.Blocks.f_50016_);put(p,o,2,1,1,net.minecraft.world.level.block.Blocks.f_50016_);put(p,o,1,3,1,net.minecraft.world.level.block.Blocks.f_50542_);put(p,o,3,3,3,net.minecraft.world.level.block.Blocks.f_50542_);put(p,o,0,2,2,net.minecraft.world.level.block.Blocks.f_50542_);put(p,o,4,2,2,net.minecraft.world.level.block.Blocks.f_50542_);put(p,o,2,0,3,net.minecraft.world.level.block.Blocks.f_50618_);p.put(o.m_7918_(1,0,2),net.minecraft.world.level.block.Blocks.f_50398_.m_49966_().m_61124_(SlabBlock.f_56353_,SlabType.TOP));put(p,o,1,1,2,cloth(t));put(p,o,4,0,0,net.minecraft.world.level.block.Blocks.f_50245_);return p;}
    /**
     * The result is whatever BuildingVillages.add returns for BuildingKind.MUSHROOM_DUPLEX.
     */
    public static boolean addMushroomCottage(ServerLevel l,ClayKingdomData.Kingdom k,VillageTownData.Town town){return BuildingVillages.add(l,k,town,BuildingKind.MUSHROOM_DUPLEX);}
    /**
     * The "mushroom_cottage" key limits this to one per town. The 16 candidates run with dx from
     * {-12,8,-8,12} as the outer loop and dz as the inner loop, so (-12,-12) is tried first and
     * (12,12) last. The first lot that fits is built. The recorded place o+(2,0,-1) is the cell
     * outside the middle of the lot's z=0 edge, not the door at (2,0,1).
     */
    public static boolean addLegacyMushroomCottage(ServerLevel l,ClayKingdomData.Kingdom k,VillageTownData.Town town){if(town.places.containsKey("mushroom_cottage"))return false;for(int dx:new int[]{-12,8,-8,12})for(int dz:new int[]{-12,8,-8,12}){BlockPos o=lot(l,k.core().m_7918_(dx,0,dz),5,5);if(o==null)continue;foundation(l,o,5,5);apply(l,mushroomHouse(o,k.team()));town.places.put("mushroom_cottage",o.m_7918_(2,0,-1));connect(l,k.core(),o.m_7918_(2,0,-1));return true;}return false;}
    /**
     * Only cells directly under the lot that pass m_247087_ are filled with f_220843_; any other
     * ground is left as it is.
     */
    private static void foundation(ServerLevel l,BlockPos o,int w,int d){for(int x=0;x<w;x++)for(int z=0;z<d;z++){BlockPos p=o.m_7918_(x,-1,z); if(l.m_8055_(p).m_247087_())l.m_7731_(p,net.minecraft.world.level.block.Blocks.f_220843_.m_49966_(),2);} }

    // Legacy founding: a cottage plus bakery and inn tents that later upgrade into houses.
    public static boolean found(ServerLevel l,BlockPos core,TeamType team){return BuildingVillages.found(l,core,team);}
    /**
     * A free 13 by 13 lot from core-(6,0,6) is required, which puts the core at its centre;
     * without it no kingdom or town is created. The kingdom and the town, with its style from
     * identity() and stage 0, are registered before any building goes up.
     */
    public static boolean foundLegacy(ServerLevel l,BlockPos core,TeamType team){if(lot(l,core.m_7918_(-6,0,-6),13,13)==null)return false;String s=identity(l,core);ClayKingdomData data=ClayKingdomData.get(l);ClayKingdomData.Kingdom k=data.ensure(core,team,true);VillageTownData.Town town=new VillageTownData.Town();
        // All three lot origins are computed before anything is built, so placing one building
        // cannot change the checks for the others. A null origin later skips that building only.
        town.style=s;town.stage=0;VillageTownData.get(l).towns.put(k.id(),town);int[][]pos={{-6,-6},{2,-6},{-6,2}};String[]kinds={"cottage","bakery","inn"};List<BlockPos>origins=new ArrayList<>();for(int[]d:pos)origins.add(lot(l,core.m_7918_(d[0],0,d[1]),5,5));
        // Index 0 becomes a full cottage and indices 1 and 2 become tents. After each tent is
        // placed, the current states at the tent plan's positions are saved; upgradeTent compares
        // against this snapshot. Each place is o+(2,0,-1), the cell in front of the entrance gap
        // at (2,0,0).
        for(int i=0;i<3;i++){BlockPos o=origins.get(i);if(o==null)continue;foundation(l,o,5,5);apply(l,house(o,s,team,kinds[i],i>0));town.places.put(kinds[i],o.m_7918_(2,0,-1)); if(i>0){Map<BlockPos,BlockState>m=new LinkedHashMap<>();house(o,s,team,kinds[i],true).keySet().forEach(p->m.put(p,l.m_8055_(p)));town.tents.put(kinds[i],m);} }
        // Every place, including "square" and "gate" once plaza() has added them, is joined to the
        // core. markBuilt gets 100 here, and later growth stages pass 100 plus the stage.
        plaza(l,core,town,team,k.name()); for(BlockPos b:List.copyOf(town.places.values()))connect(l,core,b); VillageTownData.get(l).m_77762_(); data.markBuilt(k,100); return true;}

    // Plaza: center ground, well, gate posts with lanterns, name sign and team banner.
    private static void plaza(ServerLevel l,BlockPos core,VillageTownData.Town town,TeamType team,String name){for(int x=-1;x<=1;x++)for(int z=-1;z<=1;z++){BlockPos s=surface(l,core.m_7918_(x,0,z));if(s!=null&&naturalGround(l.m_8055_(s.m_7495_()))&&l.m_6425_(s.m_7495_()).m_76178_())l.m_7731_(s.m_7495_(),net.minecraft.world.level.block.Blocks.f_220843_.m_49966_(),2);}
        // The 3 by 3 ground around the core has just been replaced where it is natural and free of
        // fluid. The well needs a 3 by 3 lot at core+(3,0,3): f_152476_ in its middle, two-high
        // f_50132_ posts on either side, three f_50398_ slabs at height 2 and f_50647_ in front.
        // "square" is the cell in front of the lot's middle, so a failed lot leaves the town
        // without a square.
        BlockPos well=lot(l,core.m_7918_(3,0,3),3,3); if(well!=null){Map<BlockPos,BlockState>p=new LinkedHashMap<>();put(p,well,1,0,1,net.minecraft.world.level.block.Blocks.f_152476_);for(int x:new int[]{0,2}){put(p,well,x,0,1,net.minecraft.world.level.block.Blocks.f_50132_);put(p,well,x,1,1,net.minecraft.world.level.block.Blocks.f_50132_);}for(int x=0;x<3;x++)put(p,well,x,2,1,net.minecraft.world.level.block.Blocks.f_50398_);put(p,well,1,0,0,net.minecraft.world.level.block.Blocks.f_50647_);apply(l,p);town.places.put("square",well.m_7918_(1,0,-1));}
        BlockPos g=lot(l,core.m_7918_(-1,0,5),3,1); if(g!=null){for(int x:new int[]{0,2}){l.m_7731_(g.m_7918_(x,0,0),net.minecraft.world.level.block.Blocks.f_50132_.m_49966_(),3);l.m_7731_(g.m_7918_(x,1,0),net.minecraft.world.level.block.Blocks.f_50132_.m_49966_(),3);l.m_7731_(g.m_7918_(x,2,0),ModBlocks.TOWN_LANTERN.get().m_49966_(),3);} BlockPos sign=g.m_7918_(0,0,1); if(l.m_8055_(sign).m_247087_()&&l.m_8055_(sign.m_7495_()).m_60783_(l,sign.m_7495_(),net.minecraft.core.Direction.UP))
            { l.m_7731_(sign,net.minecraft.world.level.block.Blocks.f_50095_.m_49966_(),3); if(l.m_7702_(sign) instanceof net.minecraft.world.level.block.entity.SignBlockEntity s){s.m_276956_(s.m_277142_().m_276913_(0,net.minecraft.network.chat.Component.m_237113_(name)).m_276913_(1,net.minecraft.network.chat.Component.m_237113_(town.style+" settlement")),true);s.m_277031_(true);s.m_6596_();}}
            // "gate" is the cell between the posts and is recorded even when the sign or banner is
            // skipped.
            town.places.put("gate",g.m_7918_(1,0,0));
            // The banner cell is one block +z of the right post.
            BlockPos flag=g.m_7918_(2,0,1);
            // The banner needs two cells passing m_247087_ and a block below passing m_60783_ for
            // its UP face.
            if(l.m_8055_(flag).m_247087_()&&l.m_8055_(flag.m_7494_()).m_247087_()&&l.m_8055_(flag.m_7495_()).m_60783_(l,flag.m_7495_(),net.minecraft.core.Direction.UP)){
                // The banner id is the carpet's path with "_carpet" replaced by "_banner" in the
                // minecraft namespace.
                String c=net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(cloth(team)).m_135815_().replace("_carpet","_banner");
                net.minecraft.world.level.block.Block b=net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft",c));
                l.m_7731_(flag,b.m_49966_(),3);
            }}}

    // Paths are skipped beyond 64 blocks (Manhattan distance); water is crossed with bridges of up to five blocks.
    public static void connect(ServerLevel l,BlockPos a,BlockPos b){int dx=b.m_123341_()-a.m_123341_(),dz=b.m_123343_()-a.m_123343_(); if(Math.abs(dx)+Math.abs(dz)>64)return; BlockPos p=a; for(int i=0;i<Math.abs(dx)+Math.abs(dz);i++){if((i%2==0&&p.m_123341_()!=b.m_123341_())||p.m_123343_()==b.m_123343_())p=p.m_7918_(Integer.signum(b.m_123341_()-p.m_123341_()),0,0);else p=p.m_7918_(0,0,Integer.signum(b.m_123343_()-p.m_123343_())); BlockPos s=surface(l,p); if(s==null||Math.abs(s.m_123342_()-a.m_123342_())>3)continue; if(l.m_6425_(s.m_7495_()).m_205070_(FluidTags.f_13131_)){for(net.minecraft.core.Direction d:net.minecraft.core.Direction.Plane.HORIZONTAL){BlockPos near=surface(l,p.m_121945_(d));if(near!=null&&naturalGround(l.m_8055_(near.m_7495_()))&&l.m_6425_(near.m_7495_()).m_76178_())bridge(l,near,d.m_122424_());}}else if(l.m_45976_(ClayBuildingEntity.class,new AABB(s)).isEmpty()&&naturalGround(l.m_8055_(s.m_7495_()))&&l.m_6425_(s.m_7495_()).m_76178_())l.m_7731_(s.m_7495_(),net.minecraft.world.level.block.Blocks.f_152481_.m_49966_(),2);}
        // The straight walk above takes |dx|+|dz| single steps. It moves in x on even steps unless
        // x already matches, and also whenever z already matches; otherwise it moves in z.
        // Example: from (0,0) to (3,2) it goes x to 1, z to 1, x to 2, z to 2, x to 3. Columns
        // more than 3 off a's height are skipped. Water columns start bridge attempts from each
        // dry natural neighbour. Other natural columns without a ClayBuildingEntity get f_152481_
        // as ground. A breadth-first route around buildings is then tried as well.
        pathAroundBuildings(l,a,b); }

    /**
     * Breadth-first search over surface cells from a to the surface of b, with parent recording
     * how each cell was reached. seen keys columns with y set to zero, so each column is queued at
     * most once whatever its height. If b has no surface, nothing is laid.
     */
    private static void pathAroundBuildings(ServerLevel l,BlockPos a,BlockPos b){BlockPos target=surface(l,b); if(target==null)return; ArrayDeque<BlockPos> q=new ArrayDeque<>(); Map<BlockPos,BlockPos> parent=new HashMap<>(); Set<Long> seen=new HashSet<>();
        // a is queued as given, not as its surface; only cells reached as neighbours are surface
        // positions.
        q.add(a); parent.put(a,a); seen.add(new BlockPos(a.m_123341_(),0,a.m_123343_()).m_121878_());
        // The search stops when the queue empties or 768 columns have been seen. If the target has
        // not been reached by then, this step lays no path.
        while(!q.isEmpty()&&seen.size()<768){
            BlockPos p=q.removeFirst();
            // The match compares the full position, so the neighbour's surface must equal
            // surface(b) including y.
            if(p.equals(target)){
                // Walking parents back to a turns the ground under each route cell into f_152481_
                // if it passes naturalGround. a itself is never converted.
                for(BlockPos c=p;!c.equals(a);c=parent.get(c))if(naturalGround(l.m_8055_(c.m_7495_())))l.m_7731_(c.m_7495_(),net.minecraft.world.level.block.Blocks.f_152481_.m_49966_(),2);
                return;
            }
            for(net.minecraft.core.Direction d:net.minecraft.core.Direction.Plane.HORIZONTAL){
                BlockPos n=p.m_121945_(d);
                // A column is marked seen before its checks run. A column rejected from one side,
                // for example for a two-block step, is therefore never retried from another
                // neighbour. Cells more than 1024 from a by m_123331_ are ignored.
                if(n.m_123331_(a)>1024||!seen.add(new BlockPos(n.m_123341_(),0,n.m_123343_()).m_121878_()))continue;
                BlockPos s=surface(l,n);
                // A step may rise or drop by at most one block, and a cell holding a
                // ClayBuildingEntity blocks it.
                if(s==null||Math.abs(s.m_123342_()-p.m_123342_())>1||!l.m_45976_(ClayBuildingEntity.class,new AABB(s)).isEmpty())continue;
                BlockState ground=l.m_8055_(s.m_7495_());
                // Walkable ground must be free of fluid and be natural, f_152481_ (the path
                // block), f_220843_ (foundation and plaza) or f_50705_ (deck and floor).
                if(!l.m_6425_(s.m_7495_()).m_76178_()||!(naturalGround(ground)||ground.m_60713_(net.minecraft.world.level.block.Blocks.f_152481_)||ground.m_60713_(net.minecraft.world.level.block.Blocks.f_220843_)||ground.m_60713_(net.minecraft.world.level.block.Blocks.f_50705_)))continue;
                // Both the cell and the one above it must pass m_247087_ so there is headroom.
                if(!l.m_8055_(s).m_247087_()||!l.m_8055_(s.m_7494_()).m_247087_())continue;
                parent.put(s,p);q.add(s);
            }
        } }

    // Plank bridge from a bank across up to five water blocks, with log piles down to solid ground.
    public static boolean bridge(ServerLevel l,BlockPos start,net.minecraft.core.Direction d){if(!l.m_46805_(start)||!naturalGround(l.m_8055_(start.m_7495_()))||!l.m_6425_(start.m_7495_()).m_76178_())return false;Map<BlockPos,BlockState>m=new LinkedHashMap<>();boolean land=false;
        // The bank must have natural, fluid-free ground. The span is tested up to five cells along
        // d, and each cell needs itself and the cell above to pass m_247087_ and hold no fluid.
        // Blocks are only collected in m and written once the whole span succeeds, so a failed
        // attempt places nothing.
        for(int i=1;i<=5;i++){BlockPos p=start.m_5484_(d,i),stand=p.m_7495_(); if(!l.m_46805_(p)||!l.m_8055_(p).m_247087_()||!l.m_8055_(p.m_7494_()).m_247087_()||!l.m_6425_(p).m_76178_())return false;
            // Reaching natural ground ends the span, but reaching it at i=1 means nothing was
            // crossed and the result is false. Land must be reached by i=5, so at most four water
            // cells get a deck. Example: water at i=1 and 2 and land at 3 gives two decks.
            if(naturalGround(l.m_8055_(stand))&&l.m_6425_(stand).m_76178_()){land=i>1;break;}
            // A water cell gets an f_50705_ deck, and up to three cells below are checked. Water
            // without a block entity becomes an f_49999_ pile until a natural, fluid-free block
            // passing m_60783_ UP anchors it. Anything else, or no anchor within three, fails the
            // bridge. Example: water at depth 1 and ground at depth 2 gives one pile.
            if(l.m_8055_(stand).m_60713_(net.minecraft.world.level.block.Blocks.f_49990_)){m.put(stand,net.minecraft.world.level.block.Blocks.f_50705_.m_49966_());boolean anchored=false;for(int depth=1;depth<=3;depth++){BlockPos s=stand.m_6625_(depth);BlockState below=l.m_8055_(s);if(below.m_60783_(l,s,net.minecraft.core.Direction.UP)&&l.m_6425_(s).m_76178_()&&naturalGround(below)){anchored=true;break;}if(below.m_60713_(net.minecraft.world.level.block.Blocks.f_49990_)&&l.m_7702_(s)==null)m.put(s,net.minecraft.world.level.block.Blocks.f_49999_.m_49966_());else return false;}if(!anchored)return false;}else return false;}
        if(!land)return false; apply(l,m); return true;}
    /**
     * Refuses when no snapshot exists or the kind is protected. An unloaded cell just returns
     * false so a later call can retry. A cell whose state differs from the snapshot, or a
     * Container failing m_7983_, protects the kind for good. On success the origin is the place
     * plus (-2,0,1), undoing the (2,0,-1) door offset. The snapshot is removed so the upgrade runs
     * once.
     */
    public static boolean upgradeTent(ServerLevel l,VillageTownData.Town t,String kind,TeamType team){Map<BlockPos,BlockState>m=t.tents.get(kind);if(m==null||t.protectedLots.contains(kind))return false;for(Map.Entry<BlockPos,BlockState>e:m.entrySet()){if(!l.m_46805_(e.getKey()))return false;if(!l.m_8055_(e.getKey()).equals(e.getValue())||l.m_7702_(e.getKey()) instanceof net.minecraft.world.Container c&&!c.m_7983_()){t.protectedLots.add(kind);return false;}}BlockPos o=t.places.get(kind).m_7918_(-2,0,1);apply(l,house(o,t.style,team,kind,false));t.tents.remove(kind);return true;}

    public static void grow(ServerLevel l,ClayKingdomData.Kingdom k) {
        // TownGrowth.claim is asked before the config switch is read, so a claim is taken even
        // when building is switched off.
        if(!TownGrowth.claim(l,k.id(),TownGrowth.Kind.BUILDING))
            return;
        if(!ModConfig.KINGDOM_TERRITORY_BUILDING.get())
            return;
        VillageTownData save=VillageTownData.get(l);
        // A kingdom without a town gets an empty one here.
        VillageTownData.Town town=save.towns.computeIfAbsent(k.id(),id->new VillageTownData.Town());
        // BuildingVillages.grow takes priority; the fixed list below runs only when it returns
        // false.
        if(BuildingVillages.grow(l,k,town)) {
            save.m_77762_();
            return;
        }
        String[]list={"farm","mine","depot","ballista","turret","catapult","ram"};
        for(int i=0;i<list.length;i++) {
            String kind=list[i];
            // Farm, mine and depot need tier ordinal 1, ballista and turret 3, catapult and ram 4.
            // Example: ordinal 3 allows the first five kinds. Kinds already placed or marked
            // "growth:<kind>" are skipped.
            if(k.tier().ordinal()<(i<3?1:i<5?3:4)||town.places.containsKey(kind)||town.protectedLots.contains("growth:"+kind))
                continue;
            // Only one attempt is made per call. A failed attempt marks the kind so it is never
            // retried, and either way the call ends after saving.
            addLot(l,k,town,kind);
            if(!town.places.containsKey(kind))
                town.protectedLots.add("growth:"+kind);
            save.m_77762_();
            return;
        }
        // Reached only when nothing is left to try: stage follows the tier and markBuilt receives
        // 100 plus the stage.
        town.stage=k.tier().ordinal();
        save.m_77762_();
        ClayKingdomData.get(l).markBuilt(k,100+town.stage);
    }

    // Legacy growth: stage 1 upgrades the bakery tent, stage 2 the inn tent, then each stage adds its listed lots one at a time.

    public static void growLegacy(ServerLevel l,ClayKingdomData.Kingdom k){
        // Only the config switch gates this path; there is no TownGrowth claim.
        if(!ModConfig.KINGDOM_TERRITORY_BUILDING.get()) return;
        VillageTownData save=VillageTownData.get(l); VillageTownData.Town t=save.towns.get(k.id());
        // A missing town is created with its stage set to the tier if builtTier is non-negative,
        // else -1 so the next step is stage 0 with the founding kinds.
        if(t==null){t=new VillageTownData.Town();t.style=identity(l,k.core());t.stage=k.builtTier()>=0?k.tier().ordinal():-1;save.towns.put(k.id(),t);save.m_77762_();}
        // Stages advance one at a time and never past the tier ordinal. Example: stage 1 at
        // ordinal 3 works on stage 2.
        int next=t.stage+1; if(next>k.tier().ordinal())return;
        // A successful upgrade ends the call without advancing. On the next call upgradeTent finds
        // no snapshot and returns false, so that stage's lots follow. A failed or protected
        // upgrade falls straight through to the lots.
        if(next==1&&upgradeTent(l,t,"bakery",k.team())){save.m_77762_();return;} if(next==2&&upgradeTent(l,t,"inn",k.team())){save.m_77762_();return;}
        // Stage 5 and above use memorial, then cottage.
        String[]order=switch(next){case 0->new String[]{"cottage","bakery","inn"};case 1->new String[]{"farm","mine","depot"};case 2->new String[]{"workshop","market","kiln","training"};case 3->new String[]{"watchtower","stable","ballista","turret"};case 4->new String[]{"storehouse","catapult","ram"};default->new String[]{"memorial","cottage"};};
        // One lot is tried per call, with the same "growth:" marking as grow().
        for(String s:order)if(!t.places.containsKey(s)&&!t.protectedLots.contains("growth:"+s)){addLot(l,k,t,s);if(!t.places.containsKey(s))t.protectedLots.add("growth:"+s);save.m_77762_();return;}
        // The stage advances only once every lot of the stage is placed or marked. At stage 2 a
        // fishing town also tries stiltCottage. It scans a 7 by 7 grid of origins 5 apart within
        // 15 blocks of the core and needs at least 4 of the 25 columns over water with ground
        // within three blocks. Piles go only under the four corners, and a fishing storehouse plan
        // is overlaid whose floor replaces the top bed cells.
        if(next==2&&t.style.equals("fishing"))stiltCottage(l,k,t); t.stage=next;save.m_77762_();ClayKingdomData.get(l).markBuilt(k,100+next);}

    // Fishing stage-two variant: five-by-five house floor on piles above water, never inside water.
    public static boolean stiltCottage(ServerLevel l,ClayKingdomData.Kingdom k,VillageTownData.Town t){if(t.places.containsKey("fishery"))return false;for(int dx=-15;dx<=15;dx+=5)for(int dz=-15;dz<=15;dz+=5){BlockPos o=k.core().m_7918_(dx,0,dz),door=o.m_7918_(2,0,-1);if(!l.m_46805_(door)||!naturalGround(l.m_8055_(door.m_7495_()))||!l.m_6425_(door.m_7495_()).m_76178_())continue;Map<BlockPos,BlockState>supports=new LinkedHashMap<>();boolean safe=true;int wet=0;for(int x=0;x<5&&safe;x++)for(int z=0;z<5&&safe;z++){BlockPos c=o.m_7918_(x,0,z);if(!l.m_46805_(c)){safe=false;break;}for(int y=0;y<5;y++)if(!l.m_8055_(c.m_6630_(y)).m_247087_()||!l.m_6425_(c.m_6630_(y)).m_76178_())safe=false;BlockPos bed=c.m_7495_();if(l.m_6425_(bed).m_205070_(FluidTags.f_13131_)){if(!l.m_8055_(bed).m_60713_(net.minecraft.world.level.block.Blocks.f_49990_)){safe=false;break;}wet++;boolean land=false;for(int depth=1;depth<=3;depth++){BlockPos s=bed.m_6625_(depth);if(naturalGround(l.m_8055_(s))&&l.m_6425_(s).m_76178_()){land=true;break;}if(!l.m_8055_(s).m_60713_(net.minecraft.world.level.block.Blocks.f_49990_)){safe=false;break;}if((x==0||x==4)&&(z==0||z==4))supports.put(s,net.minecraft.world.level.block.Blocks.f_49999_.m_49966_());}if(!land)safe=false;}else if(!naturalGround(l.m_8055_(bed)))safe=false;}if(!safe||wet<4||!l.m_45976_(LivingEntity.class,new AABB(o,o.m_7918_(5,5,5))).isEmpty())continue;supports.putAll(house(o,"fishing",k.team(),"storehouse",false));apply(l,supports);t.places.put("fishery",door);connect(l,k.core(),door);return true;}return false;}

    /**
     * One entity is added per key. It is anchored on "farm" for "windmill", on "workshop" for
     * "tinker" and on "square" otherwise, with the core as fallback. Nine offsets are tried for a
     * 3 by 3 lot, and each try creates an entity centred on that lot. The first entity passing
     * m_45786_ ends the search, and its position is recorded only if m_7967_ also succeeds. A null
     * entity ends the search at once.
     */
    private static void companion(ServerLevel l,ClayKingdomData.Kingdom k,VillageTownData.Town t,String key,EntityType<VillageLifeEntity>type){if(t.places.containsKey(key))return;BlockPos near=t.places.getOrDefault(key.equals("windmill")?"farm":key.equals("tinker")?"workshop":"square",k.core());for(int dx:new int[]{-4,4,0})for(int dz:new int[]{-4,4,0}){BlockPos o=lot(l,near.m_7918_(dx,0,dz),3,3);if(o==null)continue;VillageLifeEntity e=type.m_20615_(l);if(e==null)return;e.m_7678_(o.m_123341_()+1.5,o.m_123342_(),o.m_123343_()+1.5,0,0);e.setTeam(k.team());e.setHome(k.core(),k.owner());if(l.m_45786_(e)){if(l.m_7967_(e))t.places.put(key,e.m_20183_());return;}}}


    /**
     * The offset, 0 to 7 from the id's hash, picks one of the first eight slots to start from; the
     * loop then cycles through all 20. A slot is used only if its squared offset is within
     * (territoryRadius-4)^2 and lot() succeeds. With radius 16 the limit is 144, so (-11,-5) at
     * 146 is refused while (8,4) at 80 may be used.
     */
    public static void addLot(ServerLevel l,ClayKingdomData.Kingdom k,VillageTownData.Town t,String kind){int offset=Math.floorMod(k.id().hashCode(),8);int[][]slots={{-11,-5},{-5,-11},{3,-11},{8,-4},{8,4},{2,9},{-6,9},{-12,3},{-18,-9},{-18,0},{-18,8},{-9,16},{0,16},{9,16},{16,8},{16,0},{16,-9},{7,-18},{-2,-18},{-11,-18}};
        // Farm uses farm(); cottage, bakery, inn, workshop and storehouse use house(); every other
        // kind uses the open yard layouts. Only the first fitting slot is built, and if none fits
        // nothing is recorded, which callers turn into a "growth:" mark.
        for(int i=0;i<slots.length;i++){int[]d=slots[(i+offset)%slots.length];BlockPos o=lot(l,k.core().m_7918_(d[0],0,d[1]),5,5);if(d[0]*d[0]+d[1]*d[1]>(k.tier().territoryRadius()-4)*(k.tier().territoryRadius()-4)||o==null)continue;foundation(l,o,5,5);Map<BlockPos,BlockState>m=kind.equals("farm")?farm(o):java.util.Set.of("cottage","bakery","inn","workshop","storehouse").contains(kind)?house(o,t.style,k.team(),kind,false):yard(o,kind,k.team(),t.style);
                apply(l,m);BlockPos door=o.m_7918_(2,0,-1);t.places.put(kind,door);connect(l,k.core(),door);
                // Kinds without their own site type, such as depot and the siege engines, are
                // registered as OUTPOST.
                WorldSiteType kingdomSite=switch(kind){case "farm"->WorldSiteType.FARM;case "mine"->WorldSiteType.MINE;case "kiln"->WorldSiteType.KILN;case "stable"->WorldSiteType.STABLE;case "workshop"->WorldSiteType.WORKSHOP;case "training"->WorldSiteType.TRAINING_GROUND;case "market"->WorldSiteType.MARKET;case "storehouse"->WorldSiteType.WAREHOUSE;case "watchtower"->WorldSiteType.WATCHTOWER;case "memorial"->WorldSiteType.MONUMENT;default->WorldSiteType.OUTPOST;};
                // The plan's positions are scanned only after apply(), once the siege engine block
                // entities exist, so each can take the team.
                for(BlockPos siegePos:m.keySet()) {
                    if(l.m_7702_(siegePos) instanceof SiegeEngineBlockEntity engine) engine.setTeam(k.team());
                }
                // The site is named after the kingdom and the kind and is stored under the
                // kingdom's id with ClayFactionType.NONE.
                ClayKingdomData.get(l).addSite(door,kingdomSite,ClayFactionType.NONE,k.id(),k.name()+" "+kind);return;}}
    /**
     * Border cells get f_50493_ ground, with f_50132_ at y=0 everywhere except the z=0 row, which
     * stays open. The centre has f_49990_ under an f_50398_ slab. The other eight inner cells get
     * f_50093_ and f_50092_ with their properties set to 7. The open row's corners get f_50715_
     * and f_50335_.
     */
    public static Map<BlockPos,BlockState>farm(BlockPos o){Map<BlockPos,BlockState>p=new LinkedHashMap<>();for(int x=0;x<5;x++)for(int z=0;z<5;z++){if(x==0||x==4||z==0||z==4){put(p,o,x,-1,z,net.minecraft.world.level.block.Blocks.f_50493_);if(z!=0)put(p,o,x,0,z,net.minecraft.world.level.block.Blocks.f_50132_);continue;}if(x==2&&z==2){put(p,o,x,-1,z,net.minecraft.world.level.block.Blocks.f_49990_);put(p,o,x,0,z,net.minecraft.world.level.block.Blocks.f_50398_);}else{p.put(o.m_7918_(x,-1,z),net.minecraft.world.level.block.Blocks.f_50093_.m_49966_().m_61124_(net.minecraft.world.level.block.FarmBlock.f_53243_,7));p.put(o.m_7918_(x,0,z),net.minecraft.world.level.block.Blocks.f_50092_.m_49966_().m_61124_(net.minecraft.world.level.block.CropBlock.f_52244_,7));}}put(p,o,0,0,0,net.minecraft.world.level.block.Blocks.f_50715_);put(p,o,4,0,0,net.minecraft.world.level.block.Blocks.f_50335_);return p;}
    // Open-air yard layouts for siege engines and the depot, mines, kilns, pens, memorials, watchtowers and stalls.
    private static Map<BlockPos,BlockState>yard(BlockPos o,String kind,TeamType team,String style){Map<BlockPos,BlockState>p=new LinkedHashMap<>();for(int x=0;x<5;x++)for(int z=0;z<5;z++)put(p,o,x,-1,z,net.minecraft.world.level.block.Blocks.f_220843_);net.minecraft.world.level.block.Block special=switch(kind){case "depot"->ModBlocks.KINGDOM_DEPOT.get();case "ballista"->ModBlocks.CLAY_BALLISTA.get();case "turret"->ModBlocks.CLAY_TURRET.get();case "catapult"->ModBlocks.CLAY_CATAPULT.get();case "ram"->ModBlocks.CLAY_RAM.get();default->null;};if(special!=null){put(p,o,2,0,2,special);put(p,o,0,0,3,net.minecraft.world.level.block.Blocks.f_50618_);return p;}if(kind.equals("mine")||kind.equals("kiln")){for(int x=1;x<=3;x++)put(p,o,x,0,3,kind.equals("kiln")?net.minecraft.world.level.block.Blocks.f_50076_:net.minecraft.world.level.block.Blocks.f_50652_);put(p,o,2,0,3,kind.equals("kiln")?net.minecraft.world.level.block.Blocks.f_50094_:net.minecraft.world.level.block.Blocks.f_49997_);put(p,o,1,0,1,net.minecraft.world.level.block.Blocks.f_50618_);put(p,o,3,0,1,net.minecraft.world.level.block.Blocks.f_50679_);if(kind.equals("kiln")){put(p,o,3,1,3,net.minecraft.world.level.block.Blocks.f_50076_);put(p,o,3,2,3,net.minecraft.world.level.block.Blocks.f_50683_);}else for(int y=1;y<=2;y++){put(p,o,0,y-1,3,net.minecraft.world.level.block.Blocks.f_49999_);put(p,o,4,y-1,3,net.minecraft.world.level.block.Blocks.f_49999_);}return p;}if(kind.equals("stable")||kind.equals("training")){for(int x=0;x<5;x++)for(int z=0;z<5;z++)if(x==0||x==4||z==4)put(p,o,x,0,z,net.minecraft.world.level.block.Blocks.f_50132_);put(p,o,1,0,3,net.minecraft.world.level.block.Blocks.f_50335_);put(p,o,3,0,3,kind.equals("training")?net.minecraft.world.level.block.Blocks.f_50716_:net.minecraft.world.level.block.Blocks.f_152476_);return p;}if(kind.equals("memorial")){put(p,o,2,0,2,net.minecraft.world.level.block.Blocks.f_50223_);put(p,o,2,1,2,net.minecraft.world.level.block.Blocks.f_50225_);put(p,o,1,0,2,net.minecraft.world.level.block.Blocks.f_50233_);put(p,o,3,0,2,net.minecraft.world.level.block.Blocks.f_50681_);return p;}if(kind.equals("watchtower")){for(int x:new int[]{1,3})for(int z:new int[]{1,3})for(int y=0;y<3;y++)put(p,o,x,y,z,net.minecraft.world.level.block.Blocks.f_49999_);for(int x=1;x<=3;x++)for(int z=1;z<=3;z++){put(p,o,x,3,z,wood(style));if(x!=2||z!=2)put(p,o,x,4,z,net.minecraft.world.level.block.Blocks.f_50132_);}put(p,o,2,4,2,ModBlocks.TOWN_LANTERN.get());return p;}for(int x:new int[]{0,4})for(int z:new int[]{1,4}){put(p,o,x,0,z,net.minecraft.world.level.block.Blocks.f_50132_);put(p,o,x,1,z,net.minecraft.world.level.block.Blocks.f_50132_);}for(int x=0;x<5;x++)for(int z=1;z<5;z++){put(p,o,x,2,z,slab(style));if(x%2==0)put(p,o,x,3,z,cloth(team));}put(p,o,1,0,3,net.minecraft.world.level.block.Blocks.f_50618_);put(p,o,3,0,3,style.equals("fishing")?net.minecraft.world.level.block.Blocks.f_50618_:net.minecraft.world.level.block.Blocks.f_50335_);put(p,o,2,0,3,kind.equals("watchtower")?net.minecraft.world.level.block.Blocks.f_50716_:net.minecraft.world.level.block.Blocks.f_50398_);put(p,o,0,3,1,ModBlocks.TOWN_LANTERN.get());if(style.equals("woodland"))put(p,o,4,0,3,net.minecraft.world.level.block.Blocks.f_49999_);if(style.equals("fishing")){put(p,o,4,0,3,net.minecraft.world.level.block.Blocks.f_50618_);put(p,o,4,1,3,net.minecraft.world.level.block.Blocks.f_50216_);}if(kind.equals("market")){for(int x:new int[]{0,4}){put(p,o,x,0,4,net.minecraft.world.level.block.Blocks.f_49999_);put(p,o,x,1,4,net.minecraft.world.level.block.Blocks.f_49999_);}p.put(o.m_7918_(2,1,4),net.minecraft.world.level.block.Blocks.f_50184_.m_49966_().m_61124_(net.minecraft.world.level.block.ChainBlock.f_55923_,net.minecraft.core.Direction.Axis.X));p.put(o.m_7918_(1,1,4),net.minecraft.world.level.block.Blocks.f_50430_.m_49966_().m_61124_(WallBannerBlock.f_57916_,net.minecraft.core.Direction.EAST));p.put(o.m_7918_(3,1,4),net.minecraft.world.level.block.Blocks.f_50438_.m_49966_().m_61124_(WallBannerBlock.f_57916_,net.minecraft.core.Direction.WEST));}return p;}
    // Soldier schedule: by day each job goes to its work place, non-guards visit the storehouse every other 1200-tick period; in the evening the square or the musician.
    public static BlockPos routine(ServerLevel l,ClayKingdomData.Kingdom k,ClaySoldierEntity soldier){VillageTownData.Town t=VillageTownData.get(l).towns.get(k.id());if(t==null)return null;boolean night=Math.floorMod(l.m_46468_(),24000)>=12000;String key=night?"square":switch(soldier.getKingdomJob()){case FARMER->"farm";case MEDIC->"inn";case MINER,BUILDER,BLACKSMITH->"workshop";case COURIER->"market";case GUARD->"gate";};if(night&&t.places.containsKey("musician"))key="musician";if(!night&&soldier.getKingdomJob()!=KingdomJob.GUARD&&l.m_46468_()/1200L%2L==1L&&t.places.containsKey("storehouse"))key="storehouse";BlockPos p=t.places.get(key);if(p==null)p=t.places.get(night?"inn":"square");return p!=null&&l.m_46805_(p)&&l.m_6425_(p).m_76178_()&&l.m_8055_(p).m_247087_()?p:null;}
}
